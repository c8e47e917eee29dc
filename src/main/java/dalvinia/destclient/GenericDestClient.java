/*
 * Runs the generic destination client. The constructor registers the command-line options and
 * feeds them either the arguments stored in the jar or the real command line. loadAttributes
 * merges a saved config with those options, can show the config dialog, prompts for missing
 * credentials, saves the result, sets the SSL trust store and then reconnects to the server
 * without end. While a connection is up, handleObject dispatches each server message: connect
 * requests open a local connection, data goes out through sendToServer, and disconnect requests
 * close destination connections.
 */
package dalvinia.destclient;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.destclient.gui.GenericDestConfigDialog;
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
 * Destination client that, when the dalvinia server asks, opens connections to local destinations
 * and relays data between them and the server.
 */
public class GenericDestClient extends DestClient {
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
	
	private GenericDestClientConfig genericDestClientConfig;
	private GenericDestConfigDialog genericDestConfigDialog;
	private MessageFrame messageFrame;
	/**
	 * Passed to load, save and GetConfigFile; loadAttributes clears it whenever the key in use
	 * differs from defaultEncryptKey.
	 */
	private boolean useJavaHomePath=true;
	/**
	 * Set once in the constructor; when true, the jar's arguments replace the command line, a
	 * fixed key is used, the config is never saved and the trust store is taken from the jar.
	 */
	private boolean loadedConfigFromJar=false;
	private SimpleConfigHelper simpleConfigHelper;
	
	/**
	 * Checks the Java version first; once the constructor returns or throws, with any error shown
	 * through UserOutput, the process exits with status 10.
	 */
	public static void main(String [] args) {
		Server.CheckJava6();
		
		try {
			new GenericDestClient(args);
		} catch (Exception e) {
			UserOutput uo=new UserOutput();
			uo.error(e);
		}
		System.exit(10);
	}
	
	public GenericDestClient(String args[]) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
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
		
		// With a jar-supplied config the real command-line arguments are ignored entirely.
		if (loadedConfigFromJar) {
			//use the arguments stored in the jar
			String jarArgs[]=simpleConfigHelper.getArgsFromJar();
			addArgs(jarArgs);
		} else addArgs(args);
	}

	@Override
	public void loadAttributes() {
		genericDestClientConfig=new GenericDestClientConfig();
		genericDestClientConfig.destClientType=DestClientConfig.DEST_CLIENT_TYPES.GENERIC;
		try {
			String encryptKey=getStringValue(CONFIG_PASSWORD_ARG,defaultEncryptKey);
			genericDestClientConfig.guiMode=getBooleanValue(GUI_ARG,genericDestClientConfig.guiMode);
			if (loadedConfigFromJar) {
				// A jar-supplied config is always read with this fixed key, whatever the config
				// password option says.
				encryptKey="CHANGE_M";
			}
			// Example: giving --config_password any value other than defaultEncryptKey makes load
			// and save get false for the path flag.
			if (!defaultEncryptKey.equals(encryptKey)) useJavaHomePath=false;
			
			//load previous state/config
			try {
				genericDestClientConfig.load(DalviNiaConstants.DEST_CLIENT_CONFIG_FILE,useJavaHomePath,encryptKey);
				uo.info("Loaded previous config from "+SimpleConfig.GetConfigFile(DalviNiaConstants.DEST_CLIENT_CONFIG_FILE,useJavaHomePath));
			} catch(IncorrectKeyException ike) {
				throw ike;
			} catch (IOException e) {
			}

			//override any config settings with passed in arguments
			genericDestClientConfig.serverName=getStringValue(SERVER_NAME_ARG,genericDestClientConfig.serverName);
			// The port is read as a long and narrowed to int.
			genericDestClientConfig.serverPort=(int)getLongValue(SERVER_PORT_ARG,genericDestClientConfig.serverPort);
			genericDestClientConfig.username=getStringValue(USERNAME_ARG,genericDestClientConfig.username);
			genericDestClientConfig.password=getStringValue(PASSWORD_ARG,genericDestClientConfig.password);
			genericDestClientConfig.pcName=getStringValue(PC_NAME_ARG,genericDestClientConfig.pcName);
			genericDestClientConfig.expertMode=getBooleanValue(EXPERT_MODE_ARG);
			genericDestClientConfig.sslTrustStoreFile=getStringValue(TRUSTSTORE_ARG,genericDestClientConfig.sslTrustStoreFile);
			genericDestClientConfig.guiMode=getBooleanValue(GUI_ARG);
			
			if (genericDestClientConfig.pcName==null || genericDestClientConfig.pcName.length()==0) {
				genericDestClientConfig.pcName=DestClientConfig.GetLocalHostName();
			}

			boolean disableAnonymousSSL=getBooleanValue(DISABLE_ANONYMOUS_SSL_ARG);
			// The option can only switch anonymous SSL off; without it the loaded
			// allowAnonymousSSL is kept.
			if (disableAnonymousSSL) genericDestClientConfig.allowAnonymousSSL=!disableAnonymousSSL;
			
			uo.setExpertMode(genericDestClientConfig.expertMode);
			
			if (genericDestClientConfig.guiMode) {
				messageFrame=new MessageFrame("DalviNia (5.11) Destination client");

				// True unless the config came from the jar and the jar forbids user changes; in
				// that case only the message frame is shown.
				if ((loadedConfigFromJar && simpleConfigHelper.allowUserConfigChange()) || !loadedConfigFromJar) {
					genericDestConfigDialog=new GenericDestConfigDialog(null,GenericDestConfigDialog.DLG_TITLE,genericDestClientConfig);
					genericDestConfigDialog.requestOKButtonFocus();
					genericDestConfigDialog.setVisible(true);
					// Cancelling ends the process with status 0 before anything is saved.
					if (!genericDestConfigDialog.isOkSelected()) {
						System.exit(0);
					}
					// getConfig writes the dialog fields back into the same object, then
					// checkValid throws to the outer catch on bad entries.
					genericDestClientConfig=genericDestConfigDialog.getConfig(genericDestClientConfig);
					genericDestClientConfig.checkValid();
				}
				uo.setUserOutputObject(messageFrame);
				messageFrame.setVisible(true);
			}
			
			// If either credential is missing, both are replaced by a prompt, GUI or console
			// according to guiMode, whose array holds the username at 0 and the password at 1.
			if (genericDestClientConfig.username==null || genericDestClientConfig.username.length()==0
				|| genericDestClientConfig.password==null || genericDestClientConfig.password.length()==0) {
				String[] un_pw=SimpleConfigHelper.GetCredentials(genericDestClientConfig.guiMode,messageFrame);
				genericDestClientConfig.username=un_pw[0];
				genericDestClientConfig.password=un_pw[1];			
			}

			if (!genericDestClientConfig.guiMode) {
				if (simpleConfigHelper.allowUserConfigChange())	{
					genericDestClientConfig.pcName=DestClientConfig.GetPCName(genericDestClientConfig.pcName);				
				}
			}
			
			if (!loadedConfigFromJar) {
				//config is not saved if it was loaded from the jar
				genericDestClientConfig.save(DalviNiaConstants.DEST_CLIENT_CONFIG_FILE,useJavaHomePath,encryptKey);
			}
			
			if (loadedConfigFromJar) {
				//always extract the trust store from the jar
				String tmpDir=System.getProperty("java.io.tmpdir");
				// Goes into the JVM temp directory and overrides any trust store named by
				// arguments or the saved config.
				String trustStoreFile=simpleConfigHelper.extractTrustStoreTo(tmpDir);
				genericDestClientConfig.sslTrustStoreFile=trustStoreFile;
			}
			
			if (genericDestClientConfig.sslTrustStoreFile!=null
					&& genericDestClientConfig.sslTrustStoreFile.length()>0) {
				// Sets the JVM-wide javax.net.ssl.trustStore property that the default JSSE
				// context reads, so it must come before connectToServer; an empty path leaves the
				// property untouched.
				System.setProperty("javax.net.ssl.trustStore",genericDestClientConfig.sslTrustStoreFile);				
				if (genericDestClientConfig.sslTrustStoreFile==null) genericDestClientConfig.sslTrustStoreFile="";
			}
			
			checkForInvalidArgs();

			genericDestClientConfig.checkValid();
			
			// Each failed connectToServer is logged, then the thread sleeps delay*1000 ms, so 30
			// seconds gives 30000; a delay of 0 or less reconnects at once. Only an exception
			// outside the inner try, such as an interrupted sleep, leaves the loop, and finally
			// then calls stopHandlingConnection.
			while(true) {
				try {
					connectToServer(genericDestClientConfig);
				} catch (Exception e) {
					e.printStackTrace();
					uo.error(e);
				}
				if (genericDestClientConfig.serverReconnectDelaySeconds>0) {
					uo.info("Waiting "+genericDestClientConfig.serverReconnectDelaySeconds+" seconds before attempting to reconnect to "
							+genericDestClientConfig.serverName+":"+genericDestClientConfig.serverPort);
					Thread.sleep(genericDestClientConfig.serverReconnectDelaySeconds*1000);
				}
			}
		} catch (Exception e) {
			uo.error(e);
		} finally {
			stopHandlingConnection();
		}
		System.exit(0);
	}
	
	@Override
	public void handleObject(Object obj) throws IOException, DalviNiaException {
		if (obj instanceof ConnectFromDestClient) connectFromDestClient((ConnectFromDestClient)obj);
		else if (obj instanceof DataMessage) sendToServer((DataMessage)obj); 
		else if (obj instanceof KeepAliveMessage) {
			//keep alive messages need no action
		} else if (obj instanceof DisconnectFromDestClient) closeDestConnections((DisconnectFromDestClient)obj); 
	}

	
	//connect to the local destination on request from the server
	public void connectFromDestClient(ConnectFromDestClient connectFromDestClient) throws IOException {
		// The acknowledgment echoes the request's sessionID and is sent only after connect
		// succeeds; the handler is started and registered only after that. If any of these steps
		// throws, the handler is not added and the server gets an ErrorMessage with the
		// exception's message; a failure while sending that error propagates as IOException.
		DestConnectionHandler destConnectionHandler=new DestConnectionHandler(uo,connectFromDestClient,this);
		try {
			destConnectionHandler.connect();
			ConnectedFromDestClient connectedFromDestClient=new ConnectedFromDestClient();
			connectedFromDestClient.sessionID=connectFromDestClient.sessionID;
			send(connectedFromDestClient);
			destConnectionHandler.start();
			destConnectionHandlers.add(destConnectionHandler);
		} catch (Exception e) {
			ErrorMessage errorMessage=new ErrorMessage();
			errorMessage.message=e.getMessage();
			send(errorMessage);
		}
	}
}
