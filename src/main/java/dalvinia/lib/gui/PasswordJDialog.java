package dalvinia.lib.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

// A class for getting a password from the user
public class PasswordJDialog extends GenericOKCancelDialog implements ActionListener {
    JPanel panel = new JPanel();
    JPasswordField passwordField = new JPasswordField(8);

    // The Passord Entry Dialog is constructed
    public PasswordJDialog(Frame frame, String title, String message) {
        super(frame, title, true);

        panel.add(new JLabel(message));
        panel.add(passwordField);
        // Pressing Enter in the password field marks OK as chosen and closes the dialog.
        passwordField.addActionListener(this);
        // With no constraint this lands in the center region. Unlike this class's add(Component),
        // it does not re-centre the dialog.
        getContentPane().add(panel);
        pack();
    }

    /**
     * Get the password entered by the user
     * returns null if OK was not selected
     */
    public String getPassword() {
        if (okPanel.isOkSelected()) {
            // The returned String holds a copy of the entered characters.
            return new String(passwordField.getPassword());
        } else {
            return null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        // The OK and Cancel buttons reach here too, after the panel has recorded which one it was.
        if (e.getSource() == passwordField) okPanel.selectOKButton();
        setVisible(false);
    }
}
