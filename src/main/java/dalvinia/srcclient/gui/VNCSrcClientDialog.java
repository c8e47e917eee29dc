/*
 * Shows and edits the settings of a VNCSrcClientConfig as labelled rows. The constructor builds
 * the rows, copies the config into the controls, then sizes and centres the window. getConfig is
 * the reverse of setConfig: it writes the controls back into a config object the caller supplies.
 * The dialog listens to its own anonymous SSL checkbox so that the trust store row is greyed out
 * while that box is ticked. When onlyAnonSSL is set, the SSL, trust store and reconnect delay rows
 * are left out of the layout, but their values are still loaded and read back.
 */
package dalvinia.srcclient.gui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LongNumberField;
import dalvinia.lib.gui.LookAndFeelDialog;
import dalvinia.lib.gui.UI;
import dalvinia.srcclient.VNCSrcClientConfig;

public class VNCSrcClientDialog extends LookAndFeelDialog implements ItemListener
{
    public static final String DLG_TITLE = "DalviNia (V5.11) VNC source client";
    private JLabel serverNameLabel = new JLabel("Server address");
    private JTextField serverNameField = new JTextField();
    private JLabel serverPortLabel = new JLabel("Server port");
    /**
     * The bounds 1 and 65535 span the TCP port numbers, and any long up to 65535 fits the int cast
     * in getConfig.
     */
    private LongNumberField serverPortField = new LongNumberField(10,1L,65535L);
    private JLabel usernameLabel = new JLabel("Username");
    private JTextField usernameField = new JTextField();
    private JLabel passwordLabel = new JLabel("Password");
    private JPasswordField passwordField = new JPasswordField();
    private JLabel anonymousSSLLabel = new JLabel("Anonymous SSL");
    private JCheckBox anonymousSSLField = new JCheckBox();
    private JLabel serverReconnectDelayLabel = new JLabel("Server reconnect delay (MS)");
    /**
     * Delay in milliseconds with 100000 as the upper argument; a value that large still fits the
     * int cast in getConfig.
     */
    private LongNumberField serverReconnectDelayField = new LongNumberField(10,1L,100000L);
    private JCheckBox autoConnectField = new JCheckBox("");
    private JLabel autoConnectLabel = new JLabel("Auto connect");
    private JLabel sslTruststoreLabel = new JLabel("SSL trust store");
    private FilePanel sslTruststoreField = new FilePanel();

    public VNCSrcClientDialog(Frame parentFrame, String title,VNCSrcClientConfig vncSrcClientConfig)
    {
        super(parentFrame, title);
        // init must run before setConfig because it attaches the item listener. Loading
        // allowAnonymousSSL = true then flips the checkbox, fires itemStateChanged and disables
        // the trust store row. When the value is false the box is already clear, so no event fires
        // and the row stays enabled, which is the state it should have.
        init(vncSrcClientConfig.onlyAnonSSL);
        setConfig(vncSrcClientConfig);

        pack();

        // pack sizes the window to its rows; if the packed height is under 150 pixels, a fixed 310
        // by 500 window is used instead.
        if (getHeight() < 150)
            setSize(310,500);

        UI.CenterOnScreen(this);
        requestOKButtonFocus();
    }

    private void init(boolean onlyAnonSSL)
    {
        // The dialog is its own listener, so every toggle of the checkbox reaches updateStatus.
        anonymousSSLField.addItemListener(this);
        serverNameField.setColumns(20);
        serverPortField.setColumns(20);
        usernameField.setColumns(20);
        passwordField.setColumns(20);

        rowPane.add(serverNameLabel, serverNameField);
        rowPane.add(serverPortLabel, serverPortField);

        rowPane.add(usernameLabel, usernameField);
        rowPane.add(passwordLabel, passwordField);

        // With onlyAnonSSL true these three rows are never added. setConfig still fills their
        // controls and getConfig still copies them back, so the config keeps the values it was
        // loaded with.
        if (!onlyAnonSSL)
        {
            rowPane.add(anonymousSSLLabel, anonymousSSLField);

            String toolTip = "An SSL trust store is only required if anonymous SSL is deselected";
            sslTruststoreLabel.setToolTipText(toolTip);
            sslTruststoreField.setToolTipText(toolTip);

            rowPane.add(sslTruststoreLabel, sslTruststoreField);

            toolTip = "An SSL trust store password is only required if anonymous SSL is deselected";
            serverReconnectDelayLabel.setToolTipText(toolTip);
            serverReconnectDelayField.setToolTipText(toolTip);

            rowPane.add(serverReconnectDelayLabel, serverReconnectDelayField);
        }

        rowPane.add(autoConnectLabel, autoConnectField);
        autoConnectField.setToolTipText("You may selected auto connect when you have previously managed to connect to the server");

        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);
    }

    public void setConfig(VNCSrcClientConfig vncSrcClientConfig)
    {
        serverNameField.setText(vncSrcClientConfig.serverName);
        serverPortField.setNumber(vncSrcClientConfig.serverPort);
        usernameField.setText(vncSrcClientConfig.username);
        passwordField.setText(vncSrcClientConfig.password);
        anonymousSSLField.setSelected(vncSrcClientConfig.allowAnonymousSSL);
        serverReconnectDelayField.setNumber(vncSrcClientConfig.reconnectToServerDelayMillis);
        sslTruststoreField.setSelectedFile(vncSrcClientConfig.sslTrustStoreFile);
        autoConnectField.setSelected(vncSrcClientConfig.autoConnect);
    }

    /**
     * Copies every control into the given object and returns that same object; no new config is
     * created. updateStatus runs first so the trust store enablement matches the checkbox even if
     * no item event has fired. The casts narrow the long field values to int.
     */
    public VNCSrcClientConfig getConfig(VNCSrcClientConfig vncSrcClientConfig)
    {
        updateStatus();

        vncSrcClientConfig.serverName = serverNameField.getText();
        vncSrcClientConfig.serverPort = (int) serverPortField.getNumber();
        vncSrcClientConfig.username = usernameField.getText();
        // getPassword returns a char array, which is turned into a String here.
        vncSrcClientConfig.password = new String(passwordField.getPassword());
        vncSrcClientConfig.allowAnonymousSSL = anonymousSSLField.isSelected();
        vncSrcClientConfig.reconnectToServerDelayMillis = (int) serverReconnectDelayField.getNumber();
        vncSrcClientConfig.autoConnect = autoConnectField.isSelected();
        vncSrcClientConfig.sslTrustStoreFile = sslTruststoreField.getSelectedFile();

        return vncSrcClientConfig;
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        updateStatus();
    }

    /**
     * The trust store field and its label are enabled only while anonymous SSL is cleared; ticking
     * the box disables both.
     */
    public void updateStatus()
    {
        sslTruststoreField.setEnabled(!anonymousSSLField.isSelected());
        sslTruststoreLabel.setEnabled(!anonymousSSLField.isSelected());
    }
}
