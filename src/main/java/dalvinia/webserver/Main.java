/*
 * Entry point that builds the web server configuration and starts the server. The constructor
 * registers the accepted arguments and passes them to the inherited argument processor, taking
 * them from settings embedded in the jar when present and otherwise from the real command line.
 * The loadAttributes override layers command-line values over any saved config, may let the user
 * edit the result in a dialog, and saves it. It then wires the loggers and credentials into a
 * WebServer and runs it, which does not return while serving. The exceptions it catches are shown
 * in a dialog in GUI mode or printed otherwise.
 */
package dalvinia.webserver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import dalvinia.DalviNiaConstants;
import dalvinia.UserOutput;
import dalvinia.destclient.DestClient;
import dalvinia.lib.cmdline.CmdLineHelpException;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.GenericConfigDialog;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.FileLogger;
import dalvinia.lib.io.IncorrectKeyException;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.server.Server;

public class Main  extends CommandLineProcessor {

	/**
	 * Names the same five helper files that WebServer.setRootDir requires to exist in the web
	 * root.
	 */
	public static final String[] WEB_SERVER_FILES = { HttpProcessor.DEFAULT_FILE,
		HttpProcessor.LOGIN_FILE, HttpProcessor.LOGIN_FAILED_FILE, HttpProcessor.UNHANDLED_POST_FILE,
		HttpProcessor.MESSAGE_FILE };
	public static final int DEFAULT_SERVER_PORT = 80;

	public static final String PORT_ARG = "--port";
	public static final String USERNAME_ARG = "--username";
	public static final String PASSWORD_ARG = "--password";
	public static final String WEBROOT_ARG = "--webroot";
	public static final String GUI_ARG = "--gui";
	public static final String EXPERT_MODE_ARG = "--expert_mode";
	
	private UserOutput uo = new UserOutput();
	private WebServerConfig webServerConfig;
	/**
	 * When true, the arguments came from the jar: a fixed encryption key is used, the config is
	 * never saved back, and the edit dialog appears only if the jar allows changes.
	 */
	private boolean loadedConfigFromJar = false;

	private SimpleConfigHelper simpleConfigHelper;


	
	/***
	 * If true then the java install directory is used to store config files.
	 */
	private boolean useJavaHomePath = true;

	
	private MessageFrame messageFrame;

	/**
	 * The JVM is exited with status 0 once the constructor returns or throws, so a failure is
	 * reported but never changes the exit status.
	 */
	public static void main(String[] args) {
		// prevents this code from being run on Java 5 JVM.
		Server.CheckJava6();

		try {
			new Main(args);
		} catch (Exception e) {
			e.printStackTrace();
			UserOutput uo = new UserOutput();
			uo.error(e);
		}
		System.exit(0);
	}

	public Main(String[] args) throws IOException,
	NoSuchMethodException, IllegalAccessException,
	InvocationTargetException {
		uo.info("DalviNia(V5.11)");
		addArgument(PORT_ARG, "Followed by the TCP port of the web server (default=80).");
		addArgument(WEBROOT_ARG, "Followed by the root path for the web server.");
		addArgument(USERNAME_ARG, "Followed by the webserver username (optional).");
		addArgument(PASSWORD_ARG, "Followed by the webserver password (optional).");
		addArgument(GUI_ARG, "Run in GUI mode (default without GUI).");
		addArgument(EXPERT_MODE_ARG, "Turn on expert mode.");
		addArgument(Server.CONFIG_PASSWORD_ARG, "Followed by the password that encrypts the saved config (optional).");
		


		// first check if this is from a JAR file and has parameters as part of
		// the jar file
		simpleConfigHelper = new SimpleConfigHelper();
		// Arguments embedded in the jar take precedence, and the real command-line arguments are
		// then ignored entirely.
		loadedConfigFromJar = simpleConfigHelper.isConfigFromJar(); 
		if (loadedConfigFromJar) {
			String[] jarArgs =  simpleConfigHelper.getArgsFromJar();
			addArgs(jarArgs);
		} else {
			addArgs(args); // these extra job run arguments get saved as
			// attributes.
		}
	}

	/**
	 * Loads the config from the command line arguments and any saved config,
	 * then starts the web server.
	 */
	@Override
	public void loadAttributes() {
		webServerConfig = new WebServerConfig();
		Exception exception = null;

		try {
			// GUI mode is read before the saved config is loaded and read again afterwards,
			// because loading can overwrite the field with the saved value and the command line
			// must win.
			webServerConfig.GUI_MODE = getBooleanValue(GUI_ARG, webServerConfig.GUI_MODE);
			
			String defaultEncryptKey = DestClient.GetDefaultEncryptKey();
			String encryptKey =  getStringValue(Server.CONFIG_PASSWORD_ARG, defaultEncryptKey);
			if (loadedConfigFromJar) {
				// Jar-supplied configs always use this fixed key, whatever password argument was
				// given.
				encryptKey = "JAR_CONF";
			}
			
			// Any key other than the default moves the config file out of the Java install
			// directory, so configs saved with different keys are kept apart.
			if (!defaultEncryptKey.equals(encryptKey)) {
				useJavaHomePath = false;
			}
			
			try {
				webServerConfig.load(DalviNiaConstants.WEBSERVER_CONFIG_FILE, useJavaHomePath, encryptKey);
				uo.info("Loaded previous config from " + SimpleConfig.GetConfigFile(DalviNiaConstants.WEBSERVER_CONFIG_FILE, useJavaHomePath));
			} catch (IncorrectKeyException e) {
				// A wrong key is rethrown so it reaches the outer handler and is reported, instead
				// of being treated like a missing config file.
				throw e;
			} catch (Exception e) {
				// do nothing we have just got no config from the previous vnc
				// session
			}
			
			// Each argument falls back to the value just loaded, so the precedence is command
			// line, then saved config, then WebServerConfig defaults.
			webServerConfig.port = (int) getLongValue(PORT_ARG,
					webServerConfig.port, 10);

			webServerConfig.webPath = getStringValue(WEBROOT_ARG,
					webServerConfig.webPath);

			webServerConfig.Username = getStringValue(USERNAME_ARG,
					webServerConfig.Username);

			webServerConfig.Password = getStringValue(PASSWORD_ARG,
					webServerConfig.Password);

			webServerConfig.GUI_MODE = getBooleanValue(GUI_ARG, webServerConfig.GUI_MODE);

			webServerConfig.EXPERT_MODE = getBooleanValue(EXPERT_MODE_ARG, webServerConfig.EXPERT_MODE);
			
			uo.setExpertMode(webServerConfig.EXPERT_MODE);
			
			if (webServerConfig.GUI_MODE) {
				messageFrame = new MessageFrame("DalviNia (5.11) VNC Distribution Web Server");

				// The dialog is skipped only when the config came from a jar that does not allow
				// user changes.
				if (loadedConfigFromJar && simpleConfigHelper.allowUserConfigChange() || !loadedConfigFromJar) {
					GenericConfigDialog webServerConfigDialog = new GenericConfigDialog();
					webServerConfigDialog.setTitle("DalviNia Web Server Configuration");
					webServerConfigDialog.enableLookAndFeel(true);

					webServerConfigDialog.setConfig(webServerConfig);

					webServerConfigDialog.setVisible(true);
					// The dialog's edited copy replaces the config, so everything below uses the
					// user's values.
					webServerConfig = 
						(WebServerConfig)webServerConfigDialog.getConfig(webServerConfig);

					// if they cancel immediately exit
					if (!webServerConfigDialog.isOkSelected()) {
						System.exit(0);
					}
				}
				
				// Output is redirected to the message frame only after the dialog closes, so
				// earlier messages still go to the default output.
				uo.setUserOutputObject(messageFrame);
				messageFrame.setVisible(true);
			}

			
			// Only command-line or dialog configs are saved, with the same key and location they
			// were loaded from.
			if (!loadedConfigFromJar) {
				webServerConfig.save(DalviNiaConstants.WEBSERVER_CONFIG_FILE, useJavaHomePath, encryptKey);
			}

			WebServer webServer = new WebServer();
			webServer.setClientTimeoutSeconds(webServerConfig.LoginTimeoutSeconds);
			webServer.setDebugHttpGetRequests(webServerConfig.logGetRequests);
			webServer.setDebugHttpGetResponses(webServerConfig.logGetResponses);
			webServer.setDebugHTTPPosts(webServerConfig.logPostRequests);
			webServer.setDebugHTTPPostResponse(webServerConfig.logPostResponses);
			// A switched off log file gets a logger without a file, which writes nothing
			webServer.setRowFileLogger(new FileLogger(webServerConfig.enableRowLogFile ? new File(webServerConfig.webLogPath, "rowLog.txt") : null));
			webServer.setAccessFileLogger(new FileLogger(webServerConfig.enableAccessLogFile ? new File(webServerConfig.webLogPath, "access.txt") : null));
			webServer.setStdOutLogger(new FileLogger(new File(webServerConfig.webLogPath, "stdout.txt"), uo));
			webServer.setAllFileLogger(new FileLogger(webServerConfig.enableFullLogFile ? new File(webServerConfig.webLogPath, "all.txt") : null));
			
			// Login is enforced only when both username and password are non-empty. For example,
			// username "admin" with an empty password leaves the server open.
			boolean requireLogin = false;
			if (webServerConfig.Username != null && webServerConfig.Username.length() > 0) {
				if (webServerConfig.Password != null && webServerConfig.Password.length() > 0) {
					requireLogin = true;
				}
			}

			webServer.setLoginSecurity(requireLogin);
			webServer.setRootDir(new File(webServerConfig.webPath));
			// The client is registered even when login is off; it then has no effect on access.
			webServer.addValidClient(webServerConfig.Username, webServerConfig.Password);
			webServer.runServer(webServerConfig.port);
		} catch (IllegalAccessException e) {
			exception = e;
		} catch (IncorrectKeyException e) {
			exception = e;
		} catch (CmdLineHelpException e) {
			exception = e;
		} catch (IOException e) {
			exception = e;
		}

		// Only the four exception types caught above reach this point; any other exception
		// propagates to main.
		if (exception != null) {
			if (webServerConfig.GUI_MODE) {
				Dialogs.showErrorDialog(messageFrame, "Error", exception.getMessage());
			} else {
				uo.error(exception);
			}
		}
	}
}
