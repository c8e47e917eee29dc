package dalvinia.filetransfer.dest;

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

public class FileTransferDestConfigDialog extends LookAndFeelDialog
implements ItemListener
{
    public static final String DLG_TITLE = "DalviNia (V5.11) destination file transfer client";

    private JLabel serverNameLabel = new JLabel("Server address");
    private JTextField serverNameField = new JTextField();
    private JLabel serverPortLabel = new JLabel("Server port");
    private LongNumberField serverPortField = new LongNumberField(10, 1L, 65535L);
    private JLabel usernameLabel = new JLabel("Username");
    private JTextField usernameField = new JTextField();
    private JLabel passwordLabel = new JLabel("Password");
    private JPasswordField passwordField = new JPasswordField();
    private JLabel pcNameLabel = new JLabel("PC name");
    private JTextField pcNameField = new JTextField();
    private JLabel anonymousSSLLabel = new JLabel("Anonymous SSL");
    private JCheckBox anonymousSSLField = new JCheckBox();
    private JLabel serverReconnectDelayLabel =
        new JLabel("Server reconnect delay (Seconds)");
    private LongNumberField serverReconnectDelayField =
        new LongNumberField(10, 1L, 100000L);

    private JLabel sslTruststoreLabel = new JLabel("SSL trust store");
    private FilePanel sslTruststoreField = new FilePanel();

    private FileTransferClientConfig destFileTransferClientConfig;

    /**
     * Constructor for the FileTransferDestConfigDialog object
     *
     */
    public FileTransferDestConfigDialog(Frame parentFrame, String title,
            FileTransferClientConfig destFileTransferClientConfig)
    {
        super(parentFrame, title);
        this.destFileTransferClientConfig = destFileTransferClientConfig;
        init();
        setConfig(destFileTransferClientConfig);
        pack();
        UI.CenterOnScreen(this);
        requestOKButtonFocus();
    }

    /**
     * Adds the fields to the dialog
     *
     */
    private void init()
    {
        anonymousSSLField.addItemListener(this);

        serverNameField.setColumns(20);
        serverPortField.setColumns(20);
        usernameField.setColumns(20);
        passwordField.setColumns(20);

        rowPane.add(serverNameLabel, serverNameField);
        rowPane.add(serverPortLabel, serverPortField);
        rowPane.add(usernameLabel, usernameField);
        rowPane.add(passwordLabel, passwordField);
        rowPane.add(pcNameLabel, pcNameField);
        if (destFileTransferClientConfig.onlyAnonSSL == false)
        {
            rowPane.add(anonymousSSLLabel, anonymousSSLField);

            String toolTip = "An SSL trust store is only required "+
            "if anonymous SSL is deselected";

            sslTruststoreLabel.setToolTipText(toolTip);
            sslTruststoreField.setToolTipText(toolTip);

            rowPane.add(sslTruststoreLabel, sslTruststoreField);

            toolTip = "An SSL trust store password is only required "+
            "if anonymous SSL is deselected";

            rowPane.add(serverReconnectDelayLabel, serverReconnectDelayField);
        }
        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);
    }

    /**
     * Sets the dialog fields from the config
     *
     * @param destFileTransferClientConfig The config to show
     */
    public void setConfig(FileTransferClientConfig destFileTransferClientConfig)
    {
        serverNameField.setText(destFileTransferClientConfig.serverName);
        serverPortField.setNumber(destFileTransferClientConfig.serverPort);
        usernameField.setText(destFileTransferClientConfig.username);
        passwordField.setText(destFileTransferClientConfig.password);
        pcNameField.setText(destFileTransferClientConfig.pcName);

        anonymousSSLField.setSelected(destFileTransferClientConfig.allowAnonymousSSL);

        serverReconnectDelayField.setNumber(
                destFileTransferClientConfig.serverReconnectDelaySeconds);
        sslTruststoreField.setSelectedFile(destFileTransferClientConfig.sslTrustStoreFile);
        updateStatus();
    }

    /**
     * Copies the dialog fields into the given config
     *
     * @param destFileTransferClientConfig The config to update
     * @return the updated config
     */
    public FileTransferClientConfig getConfig(FileTransferClientConfig destFileTransferClientConfig)
    {
        updateStatus();
        destFileTransferClientConfig.serverName = serverNameField.getText();
        destFileTransferClientConfig.serverPort = (int)serverPortField.getNumber();
        destFileTransferClientConfig.username = usernameField.getText();
        destFileTransferClientConfig.password = new String(passwordField.getPassword());
        destFileTransferClientConfig.pcName = pcNameField.getText();
        destFileTransferClientConfig.allowAnonymousSSL = anonymousSSLField.isSelected();
        destFileTransferClientConfig.serverReconnectDelaySeconds =
            serverReconnectDelayField.getNumber();
        destFileTransferClientConfig.sslTrustStoreFile = sslTruststoreField.getSelectedFile();

        return destFileTransferClientConfig;
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        updateStatus();
    }

    public void updateStatus()
    {
        sslTruststoreField.setEnabled(!anonymousSSLField.isSelected());
        sslTruststoreLabel.setEnabled(!anonymousSSLField.isSelected());
    }
}
