package dalvinia.destclient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.UserOutput;
import dalvinia.destclient.gui.VNCDestConfigDialog;
import dalvinia.destclient.vncserverdetector.ServerDetector;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.IncorrectKeyException;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ConnectedFromDestClient;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.ErrorMessage;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.server.Server;

/**
 * Destination client that offers the local VNC server to VNC source clients. Every session a source
 * client opens is connected to 127.0.0.1 and the configured VNC server port; a port of -1 means
 * the VNC server is searched for on the local VNC ports.
 */
public class VNCDestClient extends DestClient {
	/**
	 * Switch names registered with help text in the constructor and read back in loadAttributes;
	 * in jar mode they come from the jar's embedded arguments.
	 */
	public static final String SERVER_NAME_ARG = "--server_name";
	public static final String SERVER_PORT_ARG = "--server_port";
	public static final String USERNAME_ARG = "--username";
	public static final String PASSWORD_ARG = "--password";
	public static final String PC_NAME_ARG = "--pc_name";
	public static final String EXPERT_MODE_ARG = "--expert_mode";
	public static final String DISABLE_ANONYMOUS_SSL_ARG = "--disable_anonymous_ssl";
	public static final String TRUSTSTORE_ARG = "--truststore_file";
	public static final String GUI_ARG = "--gui";
	public static final String CONFIG_PASSWORD_ARG = "--config_password";

	/**
	 * Port -1 searches the VNC ports of displays 0 to 99.
	 */
	public static final int VNC_SERVER_BASE_PORT = 5900;
	/**
	 * Together with the base port this spans 5900 to 5999 when the port is detected.
	 */
	public static final int VNC_SERVER_PORT_COUNT = 100;
	/**
	 * Passed to ServerDetector as its timeout in milliseconds.
	 */
	public static final int VNC_SERVER_DETECT_TIMEOUT_MS = 3000;

	/**
	 * Built in loadAttributes and read by connectFromDestClient for the VNC port, so the port must
	 * be resolved before connectToServer runs.
	 */
	private VNCDestClientConfig vncDestClientConfig;
	private VNCDestConfigDialog vncDestConfigDialog;
	private MessageFrame messageFrame;
	/**
	 * Cleared when a non-default config password is given; passed to every load, save and
	 * GetConfigFile call so they all locate the same file.
	 */
	private boolean useJavaHomePath=true;
	/**
	 * Decides whether the jar's embedded arguments and key replace the command line and the config
	 * password.
	 */
	private boolean loadedConfigFromJar=false;
	private SimpleConfigHelper simpleConfigHelper;

	/**
	 * Any failure while constructing is reported, and the process then exits with code 10.
	 */
	public static void main(String [] args) {
		Server.CheckJava6();

		try {
			new VNCDestClient(args);
		} catch (Exception e) {
			UserOutput uo=new UserOutput();
			uo.error(e);
		}
		System.exit(10);
	}

	/**
	 * @return the UltraVNC server program, in the working directory of the launcher
	 */
	public static File GetVNCServerEXE() {
		// Resolved against user.dir, the working directory of the launching process.
		return new File(System.getProperty("user.dir"),"winvnc.exe");
	}

	/**
	 * @return the UltraVNC server settings, beside the server program
	 */
	public static File GetVNCServerINI() {
		return new File(System.getProperty("user.dir"),"ultravnc.ini");
	}

	public VNCDestClient(String args[]) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		super();
		uo.info("DalviNia verison 5.11");
		addArgument(SERVER_NAME_ARG,"Followed by the DNS name or IP address of the dalvinia server.");
		addArgument(SERVER_PORT_ARG,"Followed by the TCP port of the dalvinia server (default=19235)");
		addArgument(USERNAME_ARG,"Followed by your username.");
		addArgument(PASSWORD_ARG,"Followed by your password.");
		addArgument(PC_NAME_ARG,"Followed by the name of your PC.");
		addArgument(EXPERT_MODE_ARG,"Turn on expert mode.");
		addArgument(DISABLE_ANONYMOUS_SSL_ARG, "Disable anonymous SSL server connections.");
		addArgument(TRUSTSTORE_ARG,"Followed by the truststore file (optional).");
		addArgument(GUI_ARG,"Run in GUI mode.");
		addArgument(CONFIG_PASSWORD_ARG,"Followed by the password for reading/decrypting config files.");

		simpleConfigHelper=new SimpleConfigHelper();
		loadedConfigFromJar=simpleConfigHelper.isConfigFromJar();

		// In jar mode the command-line args are ignored entirely.
		if (loadedConfigFromJar) {
			addArgs(simpleConfigHelper.getArgsFromJar());
		} else addArgs(args);
	}

	@Override
	public void loadAttributes() {
		vncDestClientConfig=new VNCDestClientConfig();
		try {
			// A key given with the config password switch opens the saved file; jar mode always
			// uses the jar key that DistJarFactory encrypted the embedded settings with.
			String encryptKey=getStringValue(CONFIG_PASSWORD_ARG,defaultEncryptKey);
			if (loadedConfigFromJar) encryptKey="APEDLF47";
			if (!defaultEncryptKey.equals(encryptKey)) useJavaHomePath=false;

			try {
				vncDestClientConfig.load(DalviNiaConstants.VNC_DEST_CLIENT_CONFIG_FILE,useJavaHomePath,encryptKey);
				uo.info("Loaded previous config from "+SimpleConfig.GetConfigFile(DalviNiaConstants.VNC_DEST_CLIENT_CONFIG_FILE,useJavaHomePath));
			} catch(IncorrectKeyException ike) {
				throw ike;
			} catch (IOException e) {
			}

			// Each switch falls back to the loaded value, so the command line overrides saved
			// settings, while expertMode and guiMode come only from their switches.
			vncDestClientConfig.serverName=getStringValue(SERVER_NAME_ARG,vncDestClientConfig.serverName);
			vncDestClientConfig.serverPort=(int)getLongValue(SERVER_PORT_ARG,vncDestClientConfig.serverPort);
			vncDestClientConfig.username=getStringValue(USERNAME_ARG,vncDestClientConfig.username);
			vncDestClientConfig.password=getStringValue(PASSWORD_ARG,vncDestClientConfig.password);
			vncDestClientConfig.pcName=getStringValue(PC_NAME_ARG,vncDestClientConfig.pcName);
			vncDestClientConfig.expertMode=getBooleanValue(EXPERT_MODE_ARG);
			vncDestClientConfig.sslTrustStoreFile=getStringValue(TRUSTSTORE_ARG,vncDestClientConfig.sslTrustStoreFile);
			vncDestClientConfig.guiMode=getBooleanValue(GUI_ARG);

			if (vncDestClientConfig.pcName==null || vncDestClientConfig.pcName.length()==0) {
				vncDestClientConfig.pcName=DestClientConfig.GetLocalHostName();
			}
			// This switch can only turn anonymous SSL off; it never turns it back on.
			if (getBooleanValue(DISABLE_ANONYMOUS_SSL_ARG)) vncDestClientConfig.allowAnonymousSSL=false;

			uo.setExpertMode(vncDestClientConfig.expertMode);

			if (vncDestClientConfig.guiMode) {
				messageFrame=new MessageFrame("DalviNia (5.11) Destination VNC client");

				// The dialog appears unless the settings are from a jar that forbids user changes;
				// Cancel ends the program with exit code 0, OK replaces the config with the edited
				// one.
				if ((loadedConfigFromJar && simpleConfigHelper.allowUserConfigChange()) || !loadedConfigFromJar) {
					vncDestConfigDialog=new VNCDestConfigDialog(null,VNCDestConfigDialog.DLG_TITLE,vncDestClientConfig);
					vncDestConfigDialog.requestOKButtonFocus();
					vncDestConfigDialog.setVisible(true);
					if (!vncDestConfigDialog.isOkSelected()) {
						System.exit(0);
					}
					vncDestClientConfig=vncDestConfigDialog.getConfig(vncDestClientConfig);
				}
				// Output is redirected to the message frame only after the dialog, so earlier
				// messages go to the default output.
				uo.setUserOutputObject(messageFrame);
				messageFrame.setVisible(true);
			}

			// If either value is missing, both are asked for, in a dialog parented by messageFrame
			// in GUI mode and on the console otherwise.
			if (vncDestClientConfig.username==null || vncDestClientConfig.username.length()==0
				|| vncDestClientConfig.password==null || vncDestClientConfig.password.length()==0) {
				String[] un_pw=SimpleConfigHelper.GetCredentials(vncDestClientConfig.guiMode,messageFrame);
				vncDestClientConfig.username=un_pw[0];
				vncDestClientConfig.password=un_pw[1];
			}

			// Console mode asks for the PC name, offering the current one, only when user changes
			// are allowed.
			if (!vncDestClientConfig.guiMode && simpleConfigHelper.allowUserConfigChange()) {
				vncDestClientConfig.pcName=DestClientConfig.GetPCName(vncDestClientConfig.pcName);
			}

			// Saved before the port is detected, so that -1 searches again on the next start.
			if (!loadedConfigFromJar) {
				// This also stores credentials that were just prompted for, so they are not asked
				// again; jar settings are never written back.
				vncDestClientConfig.save(DalviNiaConstants.VNC_DEST_CLIENT_CONFIG_FILE,useJavaHomePath,encryptKey);
			}

			if (loadedConfigFromJar) {
				// The jar's own trust store is extracted to the temp folder and replaces any
				// configured path.
				vncDestClientConfig.sslTrustStoreFile=simpleConfigHelper.extractTrustStoreTo(System.getProperty("java.io.tmpdir"));
			}

			if (vncDestClientConfig.sslTrustStoreFile!=null && vncDestClientConfig.sslTrustStoreFile.length()>0) {
				// Makes it the JVM's default trust store for the SSL connection to the server.
				System.setProperty("javax.net.ssl.trustStore",vncDestClientConfig.sslTrustStoreFile);
			}

			checkForInvalidArgs();

			// Started before port detection so that detection can find the new server.
			if (vncDestClientConfig.startVNCServer) {
				StartVNCServer(uo);
			}

			// The detected port lives only in memory, since the config was saved earlier.
			if (vncDestClientConfig.vncServerPort==-1) {
				vncDestClientConfig.vncServerPort=FindVNCServerPort();
				uo.info("Found the local VNC server on port "+vncDestClientConfig.vncServerPort);
			}

			vncDestClientConfig.checkValid();

			// Reconnects forever: each failed or ended connection is logged; a delay of 0 retries
			// at once, and 30 seconds sleeps 30000 ms.
			while(true) {
				try {
					connectToServer(vncDestClientConfig);
				} catch (Exception e) {
					e.printStackTrace();
					uo.error(e);
				}
				if (vncDestClientConfig.serverReconnectDelaySeconds>0) {
					uo.info("Waiting "+vncDestClientConfig.serverReconnectDelaySeconds+" seconds before attempting to reconnect to "
							+vncDestClientConfig.serverName+":"+vncDestClientConfig.serverPort);
					Thread.sleep(vncDestClientConfig.serverReconnectDelaySeconds*1000);
				}
			}
		} catch (Exception e) {
			// Any failure that escapes, such as a wrong key or no VNC server, is shown in a dialog
			// in GUI mode and logged otherwise, then the connection is stopped and the process
			// exits with code 0.
			if (vncDestClientConfig.guiMode) Dialogs.showErrorDialog(messageFrame,"Error",e.getMessage());
			else uo.error(e);
		} finally {
			stopHandlingConnection();
		}
		System.exit(0);
	}

	/**
	 * Searches the local VNC ports for a server that greets with the RFB protocol version.
	 *
	 * @return the port of the only VNC server found
	 * @throws DalviNiaException if none or several VNC servers are found
	 */
	static int FindVNCServerPort() throws DalviNiaException {
		ServerDetector serverDetector=new ServerDetector("127.0.0.1",VNC_SERVER_BASE_PORT,VNC_SERVER_PORT_COUNT,VNC_SERVER_DETECT_TIMEOUT_MS);
		int port=serverDetector.detect();

		if (port==ServerDetector.NO_SERVER_PORTS_FOUND) {
			// The upper port is 5900 + 100 - 1 = 5999.
			throw new DalviNiaException("No local VNC server found on the ports "+VNC_SERVER_BASE_PORT+" to "
					+(VNC_SERVER_BASE_PORT+VNC_SERVER_PORT_COUNT-1)+". Please start it or configure its port.");
		}
		if (port==ServerDetector.MULTIPLE_SERVER_PORTS_FOUND) {
			// The message lists every port that answered, so the user can choose which port to
			// configure.
			throw new DalviNiaException("Several local VNC servers found on the ports "+Arrays.toString(serverDetector.getVncServerPorts())
					+". Please configure the VNC server port.");
		}
		return port;
	}

	/**
	 * Starts the UltraVNC server on Windows. On other platforms the setting is only reported.
	 */
	static void StartVNCServer(UserOutput uo) throws DalviNiaException, IOException, InterruptedException {
		// Checked by prefix, so every Windows version name matches.
		if (!System.getProperty("os.name").startsWith("Windows")) {
			uo.warning("Starting a VNC server is only supported on Windows, the start VNC server setting is ignored.");
			return;
		}

		File vncServerExeFile=GetVNCServerEXE();

		if (!vncServerExeFile.isFile()) {
			throw new DalviNiaException(vncServerExeFile.getAbsolutePath()+" file not found.");
		}

		// The process is not waited for and keeps running; its working directory is the folder
		// holding ultravnc.ini, which is user.dir.
		ProcessBuilder processBuilder=new ProcessBuilder(vncServerExeFile.getAbsolutePath(),"-run");
		processBuilder.directory(GetVNCServerINI().getParentFile());
		processBuilder.start();
		uo.info("Started "+vncServerExeFile.getAbsolutePath());
		// Gives the server time to listen before it is searched for or connected to.
		Thread.sleep(2000);
	}

	@Override
	public void handleObject(Object obj) throws IOException, DalviNiaException {
		// Message types other than these four are ignored.
		if (obj instanceof ConnectFromDestClient) connectFromDestClient((ConnectFromDestClient)obj);
		else if (obj instanceof DataMessage) sendToServer((DataMessage)obj);
		else if (obj instanceof KeepAliveMessage) {
			//keep alive messages need no action
		} else if (obj instanceof DisconnectFromDestClient) closeDestConnections((DisconnectFromDestClient)obj);
	}

	/**
	 * Connects the session to the local VNC server, whatever destination the source client named.
	 */
	public void connectFromDestClient(ConnectFromDestClient connectFromDestClient) throws IOException {
		// Overwritten before the handler reads them in connect, so the session can only reach this
		// port on the loopback address.
		connectFromDestClient.destAddress="127.0.0.1";
		connectFromDestClient.destPort=vncDestClientConfig.vncServerPort;
		DestConnectionHandler destConnectionHandler=new DestConnectionHandler(uo,connectFromDestClient,this);
		try {
			// The handler thread starts only after ConnectedFromDestClient is sent, so no session
			// data reaches the server before it; it is tracked only once connected.
			destConnectionHandler.connect();
			ConnectedFromDestClient connectedFromDestClient=new ConnectedFromDestClient();
			connectedFromDestClient.sessionID=connectFromDestClient.sessionID;
			send(connectedFromDestClient);
			destConnectionHandler.start();
			destConnectionHandlers.add(destConnectionHandler);
		} catch (Exception e) {
			// A failed local connection, such as a refused port, is reported to the server with
			// the exception's message.
			ErrorMessage errorMessage=new ErrorMessage();
			errorMessage.message=e.getMessage();
			send(errorMessage);
		}
	}
}
