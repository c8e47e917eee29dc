/*
 * Launches a VNC client session from command-line arguments, or from arguments and a config
 * embedded in the running JAR. The constructor registers the accepted options and feeds them in.
 * loadAttributes then merges a saved, key-encrypted config with those options and may show a
 * dialog or prompt for credentials. It saves the result outside JAR mode, sets the SSL trust store
 * and starts run on a new thread, which hands the config to VNCSrcClientHandler. The static key,
 * path flag and load/save helpers are shared state, so a key change must precede any LoadConfig,
 * SaveConfig or GetConfigFile call.
 */
package dalvinia.srcclient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.io.IncorrectKeyException;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.server.Server;
import dalvinia.srcclient.gui.VNCSrcClientDialog;

/**
 * VNC source client, used for launching VNC sessions.
*/
public class VNCSrcClient extends CommandLineProcessor implements Runnable {
	public static final String SERVER_NAME_ARG = "--server_name";
	public static final String SERVER_PORT_ARG = "--server_port";
	public static final String USERNAME_ARG = "--username";
	public static final String PASSWORD_ARG = "--password";
	public static final String PC_NAME_ARG = "--pc_name";
	public static final String EXPERT_MODE_ARG = "--expert_mode";
	public static final String GUI_ARG = "--gui";
	public static final String CRC32_CHECK_DATA_ARG = "--crc32";
	public static final String ULTRA_VNC_CLIENT_ARG = "--ultravnc";
	public static final String TRUSTSTORE_ARG = "--truststore_file";
	public static final String SHOW_LOCAL_VNC_PANEL_ARG = "--show_local_vnc_panel";
	public static final String SHOW_REMOTE_VNC_PANEL_ARG = "--show_remote_vnc_panel";
	public static final String CONFIG_PASSWORD_ARG = "--config_password";
	
	/**
	 * Base directory for config files when UseJavaHomePath is true; it is resolved from the
	 * user.home property once, at class load.
	 */
	private static File ConfigPath = new File(System.getProperty("user.home"));
	/**
	 * The user name is joined to an 8-character literal and cut to 8 characters, so substring
	 * never throws; a 3-character name keeps its 3 characters plus the literal's first 5, while a
	 * name of 8 or more characters yields its own first 8.
	 */
	private static String DefaultEncryptKey = (System.getProperty("user.name")+"0adjh37d").substring(0, 8);
	/**
	 * Key passed to every config load and save; it starts empty and is replaced by SetEncryptKey
	 * or loadAttributes before any config is read.
	 */
	private static String EncryptKey = "";
	
	private VNCSrcClientConfig vncSrcClientConfig;
	private VNCSrcClientDialog vncSrcClientDialog;
    
    private static UserOutput uo = new UserOutput();
    
    private boolean showLocalVNCPanel;
    private boolean showRemoteVNCPanel;
    
	/**
	 * Cleared by loadAttributes whenever the chosen key differs from the default, which moves
	 * GetConfigFile from the home directory to the working directory.
	 */
	private static boolean UseJavaHomePath = true;
	
	private boolean loadedConfigFromJar = false;
	private SimpleConfigHelper simpleConfigHelper;
	    
    public static void main(String[] args) {
    	// The Java check runs before any argument parsing; exceptions from the constructor are
    	// then only logged through a fresh UserOutput.
    	Server.CheckJava6();
		try {
			new VNCSrcClient(args);
		}
		catch (Exception e) {
			UserOutput uo = new UserOutput();
			uo.error(e);
		}
    }

	public static void SetEncryptKey(String key) {
		EncryptKey = key;
		
	}

	public static String GetDefaultEncryptKey() {
		return DefaultEncryptKey;
	}
	
	public VNCSrcClient(String args[]) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {		
		addArgument(SERVER_NAME_ARG, "Followed by the DNS name or IP address of the dalvinia server.");
		addArgument(SERVER_PORT_ARG, "Followed by the TCP port of the dalvinia server (default=19235)");
		addArgument(USERNAME_ARG, "Followed by your username.");
		addArgument(PASSWORD_ARG, "Followed by your password.");
		addArgument(PC_NAME_ARG, "Followed by the name of the PC that you wish to connect to.");
		addArgument(EXPERT_MODE_ARG, "Turn on expert mode.");
		addArgument(GUI_ARG, "Run in GUI mode.");
		addArgument(CRC32_CHECK_DATA_ARG, "Use a CRC32 check to ensure data integrity.");
		addArgument(ULTRA_VNC_CLIENT_ARG, "Use the UltraVNC client.");
		addArgument(TRUSTSTORE_ARG, "Followed by the truststore file.");
		addArgument(SHOW_LOCAL_VNC_PANEL_ARG, "Show local VNC panel.");
		addArgument(SHOW_REMOTE_VNC_PANEL_ARG, "Show remote VNC panel.");
		addArgument(CONFIG_PASSWORD_ARG, "Configuration password. This is the key used to encrypt/decrypt configuration files.");
		
		// The helper decides the source of both the arguments and the config, so it must exist
		// before addArgs is called.
		simpleConfigHelper = new SimpleConfigHelper();		
		// are we running from JAR?  
		loadedConfigFromJar = simpleConfigHelper.isConfigFromJar();
		
		if(loadedConfigFromJar) {
			// get cmd args from JAR
			String jarArgs[] = simpleConfigHelper.getArgsFromJar();
			addArgs(jarArgs);
		}
		else {
			addArgs(args);
		}
	}

	@Override
	public void loadAttributes() {
		try {
			boolean guiMode = true; // always run in GUI mode
			
			vncSrcClientConfig = new VNCSrcClientConfig();
			// The option's value wins over the per-user default key; inside a JAR the fixed
			// literal below replaces both.
			EncryptKey = getStringValue(CONFIG_PASSWORD_ARG, DefaultEncryptKey);
			
			// a config embedded in a JAR uses a fixed key
			if(loadedConfigFromJar) { 
				EncryptKey = "APEDLF47";
			}
			
			// A non-default key stores configs under user.dir instead of user.home, keeping them
			// apart from default-key configs.
			if (!DefaultEncryptKey.equals(EncryptKey)) {
				UseJavaHomePath = false;
			}
			try {
				LoadConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
				uo.info("Loaded previous config from "+GetConfigFile(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE));
			}
			catch (IncorrectKeyException e) {
				throw e;
			}
			catch (Exception e) {
				// no previous config as yet.
			}
			// For string and port options, the loaded value is the fallback, so an option given on
			// the command line overrides the saved one. Boolean flags take no saved value and are
			// read from the arguments each time.
			vncSrcClientConfig.serverName = getStringValue(SERVER_NAME_ARG, vncSrcClientConfig.serverName);
			vncSrcClientConfig.serverPort = (int)getLongValue(SERVER_PORT_ARG, vncSrcClientConfig.serverPort);
			vncSrcClientConfig.username = getStringValue(USERNAME_ARG, vncSrcClientConfig.username);
			vncSrcClientConfig.password = getStringValue(PASSWORD_ARG, vncSrcClientConfig.password);
			vncSrcClientConfig.pcName = getStringValue(PC_NAME_ARG, vncSrcClientConfig.pcName);
			vncSrcClientConfig.expertMode = getBooleanValue(EXPERT_MODE_ARG);
			vncSrcClientConfig.guiMode = guiMode;
			vncSrcClientConfig.useCRC32 = getBooleanValue(CRC32_CHECK_DATA_ARG);
			vncSrcClientConfig.sslTrustStoreFile = getStringValue(TRUSTSTORE_ARG, vncSrcClientConfig.sslTrustStoreFile);
			showLocalVNCPanel = getBooleanValue(SHOW_LOCAL_VNC_PANEL_ARG);
			showRemoteVNCPanel = getBooleanValue(SHOW_REMOTE_VNC_PANEL_ARG);
			
			uo.setExpertMode(vncSrcClientConfig.expertMode);
			// Only use the dialog when not running from a JAR, or when the JAR allows config changes
			if (vncSrcClientConfig.guiMode) {
				// This branch and the non-JAR branch below run the same steps; a JAR config that
				// forbids changes skips the dialog and uses the loaded values as they are.
				if(loadedConfigFromJar && simpleConfigHelper.allowUserConfigChange()) {
					vncSrcClientDialog = new VNCSrcClientDialog(null, VNCSrcClientDialog.DLG_TITLE, vncSrcClientConfig);
					vncSrcClientDialog.requestOKButtonFocus();
					// The dialog is shown only when auto-connect is off and the remote panel is
					// requested; closing it without OK ends the process with status 0. Otherwise
					// getConfig still copies the dialog's fields into the config.
					if (vncSrcClientConfig.autoConnect == false && showRemoteVNCPanel) {
						vncSrcClientDialog.setVisible(true);
						if (vncSrcClientDialog.isOkSelected() == false) {
							System.exit(0);
						}
					}
					vncSrcClientConfig = vncSrcClientDialog.getConfig(vncSrcClientConfig);
					if (showRemoteVNCPanel) vncSrcClientConfig.checkValid(); // the local panel needs no server						
				}
				else if (!loadedConfigFromJar) {
					vncSrcClientDialog = new VNCSrcClientDialog(null, VNCSrcClientDialog.DLG_TITLE, vncSrcClientConfig);
					vncSrcClientDialog.requestOKButtonFocus();
					if (vncSrcClientConfig.autoConnect == false && showRemoteVNCPanel) {
						vncSrcClientDialog.setVisible(true);
						if (vncSrcClientDialog.isOkSelected() == false) {
							System.exit(0);
						}
					}
					vncSrcClientConfig = vncSrcClientDialog.getConfig(vncSrcClientConfig);
					if (showRemoteVNCPanel) vncSrcClientConfig.checkValid();						
				}
			}
			// An empty or null username or password triggers a prompt; element 0 of the returned
			// array becomes the username and element 1 the password.
			if (vncSrcClientConfig.username == null || vncSrcClientConfig.username.length() == 0 ||
				vncSrcClientConfig.password == null || vncSrcClientConfig.password.length() == 0) {
				String credentials[] = SimpleConfigHelper.GetCredentials(vncSrcClientConfig.guiMode, null);
				vncSrcClientConfig.username = credentials[0];
				vncSrcClientConfig.password = credentials[1];
			}
			// don't save config if using embedded jar.
			if( ! loadedConfigFromJar) {
				SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);	
			}

			if(loadedConfigFromJar) {
				// if running from JAR need to extract trust store
				String tmpDir = System.getProperty("java.io.tmpdir");
				// The trust store bundled in the JAR is written to the temp directory, and that
				// path replaces any configured one.
				String trustStoreFile = simpleConfigHelper.extractTrustStoreTo(tmpDir);
				vncSrcClientConfig.sslTrustStoreFile = trustStoreFile;
			}

			if (vncSrcClientConfig.sslTrustStoreFile != null && vncSrcClientConfig.sslTrustStoreFile.length() > 0) {
				// This JVM-wide property must be set before the handler thread opens SSL
				// connections, which is why it comes before the thread start.
				System.setProperty("javax.net.ssl.trustStore", vncSrcClientConfig.sslTrustStoreFile);
			}
			// Unknown arguments throw here into the catch block below, so no session thread is
			// started.
			checkForInvalidArgs();
			Thread t = new Thread(this);
			t.start();				
		}
		catch (Exception e) {
			// if there is no working config already, then dont auto-connect!
			if( ! loadedConfigFromJar) {
				// Clearing auto-connect and saving makes the next start show the dialog, since the
				// dialog appears only when auto-connect is off. A failure while saving is ignored
				// so the original error is still reported.
				vncSrcClientConfig.autoConnect = false;
				try {
					VNCSrcClient.SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
				}
				catch (Exception e1) {
				}
			}
			if (vncSrcClientConfig.guiMode) {
				Dialogs.showErrorDialog(null, "Error", e.getMessage());
			}
			else {
				uo.error(e);
			}
		}
		
	}

	@Override
	public void run() {
    	SSLConnectionHandler sslConnectionHandler = null;
		// The handler receives the merged config and both panel flags chosen in loadAttributes, so
		// run must start only after that method has filled them.
		VNCSrcClientHandler srcClientHandler = new VNCSrcClientHandler(vncSrcClientConfig, vncSrcClientConfig.expertMode, showLocalVNCPanel, showRemoteVNCPanel);
		srcClientHandler.handle();
		if (sslConnectionHandler != null) {
			sslConnectionHandler.stopHandlingConnection();
			sslConnectionHandler = null;
		}
	}	
	
	public static synchronized int GetFreeTCPPort() throws IOException {
		// Port 0 asks the OS for any free ephemeral port; the socket is closed at once and only
		// the number is returned.
		ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		server.close();
		server = null;
		return(port);
	}
	
	public static String GetConfigFile(String filename) {
		if (UseJavaHomePath) {
			// The file name gets a leading dot in the chosen directory; for example "vnc.cfg"
			// under home "/home/bob" becomes "/home/bob/.vnc.cfg".
			return(ConfigPath.getAbsolutePath()+System.getProperty("file.separator")+"."+filename);
		}
		else {
			return(System.getProperty("user.dir")+System.getProperty("file.separator")+"."+filename);
		}
	}
	
	public static String GetConfigPath() {
		return(ConfigPath.getAbsolutePath());
	}

	public static void LoadConfig(String filename, SimpleConfig config) throws Exception {
		// A config that reports loadFromJar uses the bare name rather than a resolved path; the
		// same EncryptKey applies in both cases.
		if(config.loadFromJar()) {
			config.load(filename, false, EncryptKey);
		}
		else {
			config.load(GetConfigFile(filename), false, EncryptKey);	
		}
	}

	public static void SaveConfig(String filename, SimpleConfig config) throws Exception {
		// With a null key nothing is written; the empty starting value still passes this check.
		if (EncryptKey != null) {
			config.save(GetConfigFile(filename), false, EncryptKey);
		}
	}	
}
