/*
 * Lets the user edit a SessionPlayerConfig. setConfig copies its port and session file into the
 * fields, and getConfig writes the edited values back into the given object and returns that same
 * object.
 */
package dalvinia.mtightvnc.sessionplayer.gui;

import java.awt.Frame;

import javax.swing.JLabel;

import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LongNumberField;
import dalvinia.lib.gui.LookAndFeelDialog;
import dalvinia.mtightvnc.sessionplayer.SessionPlayerConfig;

public class SessionPlayerDialog extends LookAndFeelDialog {

    private JLabel serverPortLabel = new JLabel("Server port");
    private LongNumberField serverPortField = new LongNumberField(10, 1, 65535);
    private JLabel sessionFileLabel = new JLabel("VNC session");
    private FilePanel sessionFileField = new FilePanel();

    public SessionPlayerDialog(Frame parentFrame, String title, SessionPlayerConfig sessionPlayerConfig) {
        super(parentFrame, title);
        // Rows are built before the values are filled in, and pack runs after both, so the window
        // is sized to the filled fields.
        init();
        setConfig(sessionPlayerConfig);
        pack();
        requestOKButtonFocus();
    }

    private void init() {

        serverPortField.setColumns(40);
        serverPortField.setToolTipText("Connect your VNC client to this port in order to playback the recorded session.");
        rowPane.add(serverPortLabel, serverPortField);

        sessionFileField.setToolTipText("The file containing the recorded VNC session.");
        rowPane.add(sessionFileLabel, sessionFileField);

        // The look-and-feel row comes last, after the two setting rows.
        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);

    }

    public void setConfig(SessionPlayerConfig sessionPlayerConfig) {
        serverPortField.setNumber(sessionPlayerConfig.sessionPlayerServerPort);
        sessionFileField.setSelectedFile(sessionPlayerConfig.sessionFile);
    }

    public SessionPlayerConfig getConfig(SessionPlayerConfig sessionPlayerConfig) {
        // getNumber returns a long, which is narrowed to int here; the config's isValid rejects a
        // port outside 1..65535.
        sessionPlayerConfig.sessionPlayerServerPort = (int) (serverPortField.getNumber());
        sessionPlayerConfig.sessionFile = sessionFileField.getSelectedFile();
        return sessionPlayerConfig;
    }
}
