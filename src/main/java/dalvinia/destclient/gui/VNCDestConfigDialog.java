/*
 * Swing dialog that edits a VNCDestClientConfig in the same way as the generic dialog, with two
 * extra rows, for starting a VNC server and for the local VNC server port. The constructor builds
 * the rows, loads the config into the fields, then packs and centres the window, and getConfig
 * copies every field back. Both checkboxes report item changes to updateStatus, which ties the
 * trust store row's enabled state to the anonymous SSL box.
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
import dalvinia.destclient.VNCDestClientConfig;
import dalvinia.lib.gui.FilePanel;
import dalvinia.lib.gui.LongNumberField;
import dalvinia.lib.gui.LookAndFeelDialog;
import dalvinia.lib.gui.UI;

public class VNCDestConfigDialog extends LookAndFeelDialog implements ItemListener {
	public static final String DLG_TITLE="DalviNia (V5.11) destination VNC client";
	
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
	private JLabel startVNCServerLabel = new JLabel("Start VNC server");
	private JCheckBox startVNCServerField = new JCheckBox();
	private JLabel vncServerPortLabel = new JLabel("Local VNC server port");
	private LongNumberField vncServerPortField = new LongNumberField(10,-1,65535);
	private JLabel sslTruststoreLabel=new JLabel("SSL trust store");
	private FilePanel sslTruststoreField = new FilePanel();
	
	/**
	 * Read by init for onlyAnonSSL, so it is assigned before init is called.
	 */
	private VNCDestClientConfig vncDestClientConfig;
	
	public VNCDestConfigDialog(Frame parentFrame, String title,VNCDestClientConfig vncDestClientConfig) {
		super(parentFrame,title);
		this.vncDestClientConfig=vncDestClientConfig;
		
		init();
		
		setConfig(vncDestClientConfig);
		pack();
		UI.CenterOnScreen(this);
		
		requestOKButtonFocus();
	}
	
	private void init() {
		// Removing the listener first keeps this dialog registered at most once on the checkbox.
		startVNCServerField.removeItemListener(this);
		startVNCServerField.addItemListener(this);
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
		
		// These VNC rows sit outside the onlyAnonSSL check, so they appear in every mode.
		rowPane.add(startVNCServerLabel,startVNCServerField);
		rowPane.add(vncServerPortLabel,vncServerPortField);
		
		// With onlyAnonSSL the SSL checkbox, trust store and reconnect delay rows are omitted, but
		// setConfig still fills those fields, so getConfig returns their loaded values.
		if (!vncDestClientConfig.onlyAnonSSL) {
			rowPane.add(anonymousSSLLabel,anonymousSSLField);
			
			String toolTip="An SSL trust store is only required if anonymous SSL is deselected";
			sslTruststoreLabel.setToolTipText(toolTip);
			sslTruststoreField.setToolTipText(toolTip);
			rowPane.add(sslTruststoreLabel,sslTruststoreField);
			
			toolTip="An SSL trust store password is only required if anonymous SSL is deselected";
			
			rowPane.add(serverReconnectDelayLabel,serverReconnectDelayField);
		}
		rowPane.add(lookAndFeelLabel,lookAndFeelComboBox);
		startVNCServerField.setToolTipText("Starting a VNC server is only supported on a Windows platform");
	}
	
	public void setConfig(VNCDestClientConfig vncDestClientConfig) {
		serverNameField.setText(vncDestClientConfig.serverName);
		serverPortField.setNumber(vncDestClientConfig.serverPort);
		usernameField.setText(vncDestClientConfig.username);
		passwordField.setText(vncDestClientConfig.password);
		// A null or empty PC name falls back to the local host name.
		if (vncDestClientConfig.pcName!=null && vncDestClientConfig.pcName.length()>0) {
			pcNameField.setText(vncDestClientConfig.pcName);
		} else {
			pcNameField.setText(DestClientConfig.GetLocalHostName());
		}
		anonymousSSLField.setSelected(vncDestClientConfig.allowAnonymousSSL);
		serverReconnectDelayField.setNumber(vncDestClientConfig.serverReconnectDelaySeconds);
		vncServerPortField.setNumber(vncDestClientConfig.vncServerPort);
		startVNCServerField.setSelected(vncDestClientConfig.startVNCServer);
		sslTruststoreField.setSelectedFile(vncDestClientConfig.sslTrustStoreFile);
		// Called explicitly because setSelected fires no item event when the checkbox already had
		// that state, which would leave the trust store row out of step.
		updateStatus();
	}

	/**
	 * Fills and returns the passed object itself. No checks happen here: both port fields are
	 * narrowed from long to int, and VNCDestClientConfig.checkValid is what rejects a VNC port
	 * outside 1 to 65535, such as 0.
	 */
	public VNCDestClientConfig getConfig(VNCDestClientConfig vncDestClientConfig) {
		updateStatus();
		
		vncDestClientConfig.serverName=serverNameField.getText();
		vncDestClientConfig.serverPort=(int)serverPortField.getNumber();
		vncDestClientConfig.username=usernameField.getText();
		vncDestClientConfig.password=new String(passwordField.getPassword());
		vncDestClientConfig.pcName=pcNameField.getText();
		vncDestClientConfig.allowAnonymousSSL=anonymousSSLField.isSelected();
		vncDestClientConfig.serverReconnectDelaySeconds=serverReconnectDelayField.getNumber();
		vncDestClientConfig.vncServerPort=(int)vncServerPortField.getNumber();
		vncDestClientConfig.startVNCServer=startVNCServerField.isSelected();
		vncDestClientConfig.sslTrustStoreFile=sslTruststoreField.getSelectedFile();
		
		return vncDestClientConfig;
	}

	public void itemStateChanged(ItemEvent e) {
		updateStatus();
	}
	
	/**
	 * The trust store label and picker are enabled only while anonymous SSL is clear, and this
	 * also runs on every start-server toggle.
	 */
	public void updateStatus() {
		sslTruststoreField.setEnabled(!anonymousSSLField.isSelected());
		sslTruststoreLabel.setEnabled(!anonymousSSLField.isSelected());
	}
}
