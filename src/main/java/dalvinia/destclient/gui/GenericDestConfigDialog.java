/*
 * Swing dialog that edits a GenericDestClientConfig. The constructor builds the rows, copies the
 * config's values into the fields, then sizes and centres the window. The caller shows the dialog
 * and, if OK was chosen, calls getConfig to copy the fields back into a config object. Toggling
 * the anonymous SSL checkbox calls updateStatus, which enables the trust store row only while that
 * box is clear.
 */
package dalvinia.destclient.gui;

import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.GenericDestClientConfig;
import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LongNumberField;
import dalvinia.lib.gui.LookAndFeelDialog;
import dalvinia.lib.gui.UI;

public class GenericDestConfigDialog extends LookAndFeelDialog implements ItemListener {
	public static final String DLG_TITLE="DalviNia (V5.11) destination port forward client";
	
	private JLabel serverNameLabel = new JLabel("Server address");
	private JTextField serverNameField = new JTextField();
	private JLabel serverPortLabel = new JLabel("Server port");
	private LongNumberField serverPortField = new LongNumberField(10,1,65535);
	private JLabel usernameLabel = new JLabel("Username");
	private JTextField usernameField = new JTextField();
	private JLabel passwordLabel = new JLabel("Password");
	private JPasswordField passwordField = new JPasswordField();
	private JLabel pcNameLabel = new JLabel("PC name");
	private JTextField pcNameField = new JTextField();
	private JLabel anonymousSSLLabel = new JLabel("Anonymous SSL");
	private JCheckBox anonymousSSLField = new JCheckBox();
	private JLabel serverReconnectDelayLabel = new JLabel("Server reconnect delay (Seconds)");
	private LongNumberField serverReconnectDelayField = new LongNumberField(10,1,100000);
	private JLabel sslTruststoreLabel=new JLabel("SSL trust store");
	private FilePanel sslTruststoreField = new FilePanel();
	
	/**
	 * Must be set before init runs, because init reads onlyAnonSSL from it to decide which rows to
	 * add.
	 */
	private GenericDestClientConfig genericDestClientConfig;
	
	public GenericDestConfigDialog(Frame parentFrame, String title,GenericDestClientConfig genericDestClientConfig) {
		super(parentFrame,title);
		this.genericDestClientConfig = genericDestClientConfig;
		
		init();
		
		setConfig(genericDestClientConfig);
		pack();
		UI.CenterOnScreen(this);
		
		requestOKButtonFocus();
	}
	
	private void init() {
		anonymousSSLField.addItemListener(this);
		
		serverNameField.setColumns(20);
		serverPortField.setColumns(20);
		usernameField.setColumns(20);
		passwordField.setColumns(20);
		 
		rowPane.add(serverNameLabel,serverNameField);
		rowPane.add(serverPortLabel,serverPortField);
		rowPane.add(usernameLabel,usernameField);
		rowPane.add(passwordLabel,passwordField);
		rowPane.add(pcNameLabel,pcNameField);
		
		// With onlyAnonSSL the SSL checkbox, trust store and reconnect delay rows are left out,
		// but setConfig still fills those fields, so getConfig writes their loaded values back.
		if (!genericDestClientConfig.onlyAnonSSL) {
			rowPane.add(anonymousSSLLabel,anonymousSSLField);
			
			String toolTip="An SSL trust store is only required if anonymous SSL is de selected";
			sslTruststoreLabel.setToolTipText(toolTip);
			sslTruststoreField.setToolTipText(toolTip);
			rowPane.add(sslTruststoreLabel,sslTruststoreField);
			
			toolTip="An SSL trust store password is only required if anonymous SSL is de selected";
		
			rowPane.add(serverReconnectDelayLabel,serverReconnectDelayField);
		}
		rowPane.add(lookAndFeelLabel,lookAndFeelComboBox);
	}
	
	public void setConfig(GenericDestClientConfig genericDestClientConfig) {
		serverNameField.setText(genericDestClientConfig.serverName);
		serverPortField.setNumber(genericDestClientConfig.serverPort);
		usernameField.setText(genericDestClientConfig.username);
		passwordField.setText(genericDestClientConfig.password);
		// A null or empty PC name shows the local host name instead, and getConfig then returns
		// that name.
		if (genericDestClientConfig.pcName!=null && genericDestClientConfig.pcName.length()>0) {
			pcNameField.setText(genericDestClientConfig.pcName);
		} else {
			pcNameField.setText(DestClientConfig.GetLocalHostName());
		}
		anonymousSSLField.setSelected(genericDestClientConfig.allowAnonymousSSL);
		serverReconnectDelayField.setNumber(genericDestClientConfig.serverReconnectDelaySeconds);
		sslTruststoreField.setSelectedFile(genericDestClientConfig.sslTrustStoreFile);
		// Needed because setSelected raises an item event only when the state changes; if the box
		// already matched, the trust store row would keep an outdated enabled state.
		updateStatus();
	}

	/**
	 * Mutates and returns the object passed in, not a copy. Nothing is validated here, so the
	 * caller must run checkValid afterwards. The port is narrowed from long to int and the
	 * password's char array becomes a String.
	 */
	public GenericDestClientConfig getConfig(GenericDestClientConfig genericDestClientConfig) {
		updateStatus();
		
		genericDestClientConfig.serverName=serverNameField.getText();
		genericDestClientConfig.serverPort=(int)serverPortField.getNumber();
		genericDestClientConfig.username=usernameField.getText();
		genericDestClientConfig.password=new String(passwordField.getPassword());
		genericDestClientConfig.pcName=pcNameField.getText();
		genericDestClientConfig.allowAnonymousSSL=anonymousSSLField.isSelected();
		genericDestClientConfig.serverReconnectDelaySeconds=serverReconnectDelayField.getNumber();
		genericDestClientConfig.sslTrustStoreFile=sslTruststoreField.getSelectedFile();
		
		return genericDestClientConfig;
	}

	public void itemStateChanged(ItemEvent e) {
		updateStatus();
	}
	
	/**
	 * Example: with anonymous SSL checked, the trust store label and picker are greyed out;
	 * unchecking it enables both.
	 */
	public void updateStatus() {
		sslTruststoreField.setEnabled(!anonymousSSLField.isSelected());
		sslTruststoreLabel.setEnabled(!anonymousSSLField.isSelected());
	}

}
