/*
 * Runs the SSL server that destination clients connect to. loadAttributes merges the saved config,
 * the command line options and an optional GUI dialog into a ServerConfig, saves it, then calls
 * serve, which listens and starts one SSLSocketHandler thread per accepted socket. Handlers live
 * in the shared socketHandlers Vector: the accept loop adds to it, a Swing timer prunes it every
 * KEEPALIVE_MESSAGE_MILLIS by sending keep alive messages, and the lookup methods search it by
 * username, password, PC name and client type. stopServer stops the handlers and, once a list
 * exists, closes the listening socket, which ends the accept loop.
 */
package dalvinia.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.swing.Timer;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.DestClientDetails;
import dalvinia.lib.cmdline.CmdLineHelpException;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.lib.gui.GenericConfigDialog;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.FileLogger;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.messages.DestClientServerGreeting;
import dalvinia.messages.KeepAliveMessage;

public class Server extends CommandLineProcessor implements ActionListener {

	public static final String PROGRAM_NAME = "DalviNia";
	public static final double VERSION = 5.11;

	/**
	 * Appended to the socket's enabled suites in serve when anonymous SSL is allowed;
	 * setEnabledCipherSuites throws IllegalArgumentException for any name the installed provider
	 * does not support.
	 */
	public static final String[] ANONYMOUS_CIPHERSUITE = { "SSL_DH_anon_WITH_RC4_128_MD5",
			"SSL_DH_anon_WITH_RC4_128_MD5", "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", "SSL_DH_anon_WITH_DES_CBC_SHA",
			"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA" };

	/**
	 * Java 17 disables the anonymous cipher suites, and 3DES_EDE_CBC, the one of
	 * ANONYMOUS_CIPHERSUITE that TLS 1.2 still has, through the security property
	 * jdk.tls.disabledAlgorithms. This takes both off that list. It must run before the first SSL
	 * socket factory is obtained, as the JDK reads the property only then.
	 */
	public static synchronized void EnableAnonymousCipherSuites() {
		// Security.getProperty returns null when the property is unset, so there is nothing to
		// remove.
		String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
		if (disabledAlgorithms == null) {
			return;
		}
		StringBuilder stillDisabled = new StringBuilder();
		// Entries are comma separated and trimmed before comparing, so " anon" still matches; an
		// entry carrying extra text, such as a constraint, is not equal to either name and is
		// kept.
		for (String algorithm : disabledAlgorithms.split(",")) {
			algorithm = algorithm.trim();
			if (algorithm.equals("anon") || algorithm.equals("3DES_EDE_CBC")) {
				continue;
			}
			// Rebuilds the list with ", " only between kept entries, e.g. "SSLv3, anon, NULL"
			// becomes "SSLv3, NULL".
			stillDisabled.append(stillDisabled.length() > 0 ? ", " : "").append(algorithm);
		}
		Security.setProperty("jdk.tls.disabledAlgorithms", stillDisabled.toString());
	}

	public static final String SERVER_PORT_ARG = "--server_port";
	public static final String DISABLE_ANONYMOUS_SSL_ARG = "--disable_anonymous_ssl";
	public static final String EXPERT_MODE_ARG = "--expert_mode";
	public static final String GUI_ARG = "--gui";
	public static final String KEYSTORE_ARG = "--keystore_file";
	public static final String KEYSTORE_PASSWORD_ARG = "--keystore_password";
	public static final String CONFIG_PASSWORD_ARG = "--config_password";

	public static final int DEFAULT_SERVER_PORT = 19235;

	/**
	 * Period of the keep alive Timer started in serve, in milliseconds, so 10 seconds.
	 */
	public static final int KEEPALIVE_MESSAGE_MILLIS = 10000;

	/**
	 * Passed to config load, save and GetConfigFile; loadAttributes sets it to false as soon as a
	 * config password other than the default is given.
	 */
	private boolean useJavaHomePath = true;

	private FileLogger fileLogger = new FileLogger();

	// This is the central list of all the connected destination clients which
	// have connected to the server
	protected Vector<SSLSocketHandler> socketHandlers;

	private ServerConfig serverConfig;
	private SSLServerSocket sslServerSocket;
	/**
	 * volatile so the accept loop in serve sees the false that stopServer writes from another
	 * thread.
	 */
	private volatile boolean server_running;

	/**
	 * Only created in GUI mode; when non-null, log output is routed to it.
	 */
	private MessageFrame messageFrame;

	/**
	 * Swing timer, so its actionPerformed callbacks run on the event dispatch thread and not on
	 * the accept thread.
	 */
	private Timer keepAliveTimer;

	public static void CheckJava6() {
		boolean java6Running = false;
		String vStr = System.getProperty("java.specification.version");
		try {
			float vVal = Float.parseFloat(vStr);
			// The float is widened to double for this test: "1.6" parses to 1.6f, which is
			// slightly above the double 1.6 and passes, and "17" gives 17.0; a value that is not a
			// number leaves java6Running false and the process exits with -1.
			if (vVal >= 1.6) {
				java6Running = true;
			}
		} catch (NumberFormatException e) {}
		if (!java6Running) {
			UserOutput uo = new UserOutput();
			uo.error("Not running Java 6. Please install Java 6 (V1.6) or greater.");
			System.exit(-1);
		}
	}

	public static void main(String[] args) {
		CheckJava6();
		try {
			new Server(args);
		} catch (Exception e) {
			UserOutput uo = new UserOutput();
			uo.error(e);
		}
		// Runs once the constructor returns or its exception has been reported, ending the JVM
		// even if frames or timer threads are still alive.
		System.exit(0);
	}

	public Server(String[] args) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		fileLogger.setUserOutput(new UserOutput());
		addArgument(SERVER_PORT_ARG, "Followed by the TCP port of the dalvinia server (default=" + DEFAULT_SERVER_PORT + ")");
		addArgument(EXPERT_MODE_ARG, "Turn on expert mode.");
		addArgument(DISABLE_ANONYMOUS_SSL_ARG, "Disable anonymous SSL server connections.");
		addArgument(GUI_ARG, "Run in GUI mode.");
		addArgument(KEYSTORE_ARG, "Followed by the keystore file (optional).");
		addArgument(KEYSTORE_PASSWORD_ARG, "Followed by the keystore password (optional).");
		addArgument(CONFIG_PASSWORD_ARG, "Followed by the password for reading/decrypting config files.");
		// Every option is declared with its help text before addArgs receives the raw arguments.
		addArgs(args);
	}

	public static String GetDefaultConfigEncryptKey() {
		// Appends a fixed suffix to the user name and keeps the first 8 characters, so a name of 8
		// or more characters yields just its first 8, while a 3-character name is padded with the
		// first 5 suffix characters.
		return (System.getProperty("user.name") + "0adjh37d").substring(0, 8);
	}

	/**
	 * Builds the final configuration and then blocks in serve until the server stops. Order
	 * matters: the keystore system properties must be set before serve first calls
	 * SSLServerSocketFactory.getDefault(), which reads them when the default SSL context is
	 * created. Exceptions of the caught kinds are logged instead of being thrown.
	 */
	@Override
	public void loadAttributes() {
		boolean loadedFromConfigFile = false;
		serverConfig = new ServerConfig();
		try {
			String defaultEncryptKey = GetDefaultConfigEncryptKey();
			String encryptKey = getStringValue(CONFIG_PASSWORD_ARG, defaultEncryptKey);
			// A non-default config password also moves load, save and the logged path off the Java
			// home location by clearing useJavaHomePath.
			if (!defaultEncryptKey.equals(encryptKey)) {
				useJavaHomePath = false;
			}

			// Any load failure, such as a missing or unreadable file, is ignored and the
			// ServerConfig defaults stay.
			try {
				serverConfig.load(DalviNiaConstants.SERVER_CONFIG_FILE, useJavaHomePath, encryptKey);
				loadedFromConfigFile = true;
			} catch (Exception e) {}

			// command line configurations now override the persistent configuration
			// loaded from the config file

			serverConfig.serverPort = (int) getLongValue(SERVER_PORT_ARG, serverConfig.serverPort);
			// Expert and GUI mode come only from the command line flags and replace whatever the
			// file held; anonymous SSL can be switched off here but never on.
			serverConfig.EXPERTMODE = getBooleanValue(EXPERT_MODE_ARG);
			serverConfig.sslKeyStoreFile = getStringValue(KEYSTORE_ARG, serverConfig.sslKeyStoreFile);
			serverConfig.sslKeyStorePassword = getStringValue(KEYSTORE_PASSWORD_ARG, serverConfig.sslKeyStorePassword);
			if (getBooleanValue(DISABLE_ANONYMOUS_SSL_ARG)) {
				serverConfig.allowAnonymousSSL = false;
			}

			serverConfig.GUIMODE = getBooleanValue(GUI_ARG);
			if (serverConfig.GUIMODE) {
				GenericConfigDialog serverDialog = new GenericConfigDialog();

				serverDialog.enableLookAndFeel(true);

				serverDialog.setConfig(serverConfig);

				String title = PROGRAM_NAME + " (V" + VERSION + ") server";
				serverDialog.setTitle(title);
				serverDialog.setVisible(true);

				// If the OK was not selected then quit now.
				if (!serverDialog.isOkSelected()) {
					// Cancelling the dialog exits before anything is saved.
					System.exit(0);
				}

				// Get the dialog config
				serverConfig = (ServerConfig) serverDialog.getConfig(serverConfig);

				// By default all user output is sent here
				messageFrame = new MessageFrame(title);

				messageFrame.setVisible(true);
			}

			// Re-save all config
			serverConfig.save(DalviNiaConstants.SERVER_CONFIG_FILE, useJavaHomePath, encryptKey);

			// A null or empty logSaveFile leaves the logger without a file.
			if (serverConfig.logSaveFile != null && serverConfig.logSaveFile.length() > 0) {
				fileLogger.setLogFile(new File(serverConfig.logSaveFile));
			}

			fileLogger.info(PROGRAM_NAME + "(V" + VERSION + ")");
			fileLogger.setUserOutputExpertMode(serverConfig.EXPERTMODE);

			if (loadedFromConfigFile) {
				fileLogger.info("Loaded previous config from " + SimpleConfig.GetConfigFile(DalviNiaConstants.SERVER_CONFIG_FILE, useJavaHomePath));
			}

			if (messageFrame != null) {
				fileLogger.setUserOutputObject(messageFrame);
			}

			// Only set when a keystore file is configured; a null password becomes empty because
			// System.setProperty rejects null values.
			if (serverConfig.sslKeyStoreFile != null && serverConfig.sslKeyStoreFile.length() > 0) {
				System.setProperty("javax.net.ssl.keyStore", serverConfig.sslKeyStoreFile);
				if (serverConfig.sslKeyStorePassword == null) {
					serverConfig.sslKeyStorePassword = "";
				}
				System.setProperty("javax.net.ssl.keyStorePassword", serverConfig.sslKeyStorePassword);
			}

			// Invalid options are rejected only here, after the config has already been saved.
			checkForInvalidArgs();

			// Besides checking, checkValid may create the log file.
			serverConfig.checkValid();

			serve(serverConfig);

		} catch (DalviNiaException e) {
			fileLogger.error(e);
		} catch (CmdLineHelpException e) {
			// If command line args are invalid then show Help
			fileLogger.info(e.getLocalizedMessage());
		} catch (IOException e) {
			// Also catches a failed accept, which is how serve ends after stopServer closes the
			// listening socket.
			fileLogger.error(e);
		} catch (IllegalAccessException e) {
			fileLogger.error(e);
		}

	}

	/**
	 * Anonymous suites are unblocked before the default factory is fetched, because the
	 * disabled-algorithm list is read at that point. After that the listening socket's enabled
	 * suites are widened, the keep alive timer starts, and this thread loops on accept until
	 * server_running is false or accept throws.
	 */
	private void serve(ServerConfig serverConfig) throws DalviNiaException, IOException {
		server_running = true;
		if (serverConfig.allowAnonymousSSL) {
			EnableAnonymousCipherSuites();
		}
		SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		sslServerSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(serverConfig.serverPort);

		// Add the anonymous cipher suites to the enabled ones
		if (serverConfig.allowAnonymousSSL) {
			// The new array holds the current suites followed by every ANONYMOUS_CIPHERSUITE
			// entry; for example, 40 enabled suites plus the 6 entries fill 46 slots.
			String[] currentCipherSuites = sslServerSocket.getEnabledCipherSuites();
			String[] allCipherSuites = new String[currentCipherSuites.length + ANONYMOUS_CIPHERSUITE.length];
			int index = 0;
			for (String cs : currentCipherSuites) {
				allCipherSuites[index++] = cs;
			}
			for (String cs : ANONYMOUS_CIPHERSUITE) {
				allCipherSuites[index++] = cs;
			}
			sslServerSocket.setEnabledCipherSuites(allCipherSuites);
		}

		// print ciphersuite information
		if (serverConfig.EXPERTMODE) {
			String[] currentCipherSuites = sslServerSocket.getEnabledCipherSuites();
			fileLogger.info("The following (" + currentCipherSuites.length + ") ciphers are enabled");
			for (String currentCipherSuite : currentCipherSuites) {
				fileLogger.info(currentCipherSuite);
			}
		}

		// Send a keep alive message every 10 seconds. If no response then
		// remove that client
		keepAliveTimer = new Timer(KEEPALIVE_MESSAGE_MILLIS, this);
		// Fires every 10000 ms; actionPerformed also restarts it, so each delay counts from the
		// end of the previous check.
		keepAliveTimer.setRepeats(true);
		keepAliveTimer.start();

		// server_running is only rechecked after accept has returned a client.
		while (server_running) {
			fileLogger.info("Waiting for a connection on port " + serverConfig.serverPort);

			// while waiting for a connection then this server process sits here
			// (blocked).
			SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();
			// A zero timeout makes reads block without limit, TCP keep-alive is off because dead
			// peers are found by the timer's keep alive messages, and no-delay sends small
			// messages without Nagle buffering.
			sslSocket.setSoTimeout(0);
			sslSocket.setKeepAlive(false);
			sslSocket.setTcpNoDelay(true);

			// The output stream is buffered, so written data stays in the buffer until flushed.
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
			DataInputStream dis = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));

			fileLogger.info("Client connected on port " + serverConfig.serverPort);

			SSLSocketHandler sslSocketHandler = new SSLSocketHandler(fileLogger, sslSocket, dis, dos, this);
			// getHostName may do a reverse DNS lookup that holds up the accept loop; the name is
			// later reported as dnsName.
			sslSocketHandler.setHostname(sslSocket.getInetAddress().getHostName());
			// The handler is listed before its thread starts, so the lookups and the keep alive
			// check can find it as soon as it runs.
			addSSLHandler(sslSocketHandler);
			sslSocketHandler.start();
			fileLogger.info("Currently handling " + socketHandlers.size() + " client connections.");
		}
	}

	/**
	 * Locks the Server itself, the same monitor used by getMyDestClientDetails and
	 * isPCAlreadyConnected. Handlers are stopped and removed from the front one at a time until
	 * the list is empty; closing the listening socket makes a blocked accept throw, which ends
	 * serve.
	 */
	public synchronized void stopServer() throws IOException {
		if (socketHandlers != null) {
			while (socketHandlers.size() > 0) {
				socketHandlers.elementAt(0).stopHandlerThread();
				socketHandlers.removeElementAt(0);
			}
		}
		if (socketHandlers != null) {
			sslServerSocket.close();
			socketHandlers = null;
		}
		server_running = false;
	}

	private void addSSLHandler(SSLSocketHandler sslHandler) {
		// The list is created on the first client and stays null until then.
		if (socketHandlers == null) {
			socketHandlers = new Vector<SSLSocketHandler>();
		}

		socketHandlers.add(sslHandler);
	}

	private void removeSSLSocketHandler(SSLSocketHandler sslHandler) {
		if (socketHandlers != null) {
			socketHandlers.remove(sslHandler);
		}
	}

	private boolean noSocketHandlers() {
		// True for both a null list and an empty one.
		if (socketHandlers == null || socketHandlers.size() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			disconnectUnconnectedSSLSocketHandlers();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		keepAliveTimer.restart();
	}

	/**
	 * Holds the Vector's monitor for the whole check, so adds from the accept loop and the lookup
	 * methods wait until pruning is done.
	 */
	private void disconnectUnconnectedSSLSocketHandlers() {
		if (noSocketHandlers()) {
			return;
		}
		synchronized (socketHandlers) {

			// This is the a list of SSLSocketHandler which will be removed
			// from the main SSLSocketHandler list (normally because they have
			// lost connectivity.)
			Vector<SSLSocketHandler> socketHandlersToRemove = new Vector<SSLSocketHandler>();

			// The purpose of this message is not to tell the destination client
			// anything but just to see if it is still there
			KeepAliveMessage keepAliveMessage = new KeepAliveMessage();

			// Send the message and if that fails then remove the destination client from the active list
			for (SSLSocketHandler sslSocketHandler : socketHandlers) {
				try {
					// Every handler is sent the same message instance, and any exception from send
					// marks that handler for removal.
					sslSocketHandler.send(keepAliveMessage);
				} catch (Exception e) {
					socketHandlersToRemove.add(sslSocketHandler);
				}
			}

			// For all the destination clients that were not working then clean up and remove from the list
			for (SSLSocketHandler sslSocketHandler : socketHandlersToRemove) {
				try {
					// Removal happens in this second pass because removing inside the first
					// for-each would throw ConcurrentModificationException; Vector.remove takes
					// the monitor already held, which Java allows.
					removeSSLSocketHandler(sslSocketHandler);
					sslSocketHandler.stopHandlerThread();
					sslSocketHandler = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			socketHandlersToRemove.removeAllElements();
			socketHandlersToRemove = null;
		}
	}

	/**
	 * Prunes dead handlers first, then collects every remaining handler whose greeting matches
	 * both username and password exactly. Handlers that have no greeting yet are skipped, and the
	 * result is a fresh Vector the caller may change.
	 */
	public Vector<SSLSocketHandler> getMyDestClientSSLSocketHandlers(String username, String password) {
		Vector<SSLSocketHandler> connectedSocketHandlers = new Vector<SSLSocketHandler>();

		synchronized (socketHandlers) {
			if (noSocketHandlers()) {
				return new Vector<SSLSocketHandler>();
			}
			disconnectUnconnectedSSLSocketHandlers();
			for (SSLSocketHandler sslSocketHandler : socketHandlers) {
				DestClientServerGreeting destClientServerGreeting = sslSocketHandler.getDestClientServerGreeting();
				if (destClientServerGreeting != null && destClientServerGreeting.username.equals(username)
						&& destClientServerGreeting.password.equals(password)) {
					connectedSocketHandlers.add(sslSocketHandler);
				}
			}
		}
		return connectedSocketHandlers;
	}

	/**
	 * Returns the first handler in list order whose greeting matches user, password and PC name
	 * and whose type equals destClientType, with UNDEFINED matching any type. With no handlers at
	 * all it returns null; otherwise a failed search throws a DalviNiaException naming the PC and,
	 * unless the type is UNDEFINED, the type.
	 */
	public SSLSocketHandler getDestClientSSLSocketHandler(String username, String password, String pcName, DestClientConfig.DEST_CLIENT_TYPES destClientType) throws DalviNiaException {
		synchronized (socketHandlers) {
			if (noSocketHandlers()) {
				return null;
			}
			disconnectUnconnectedSSLSocketHandlers();
			for (SSLSocketHandler sslSocketHandler : socketHandlers) {
				DestClientServerGreeting destClientServerGreeting = sslSocketHandler.getDestClientServerGreeting();
				if (destClientServerGreeting != null && destClientServerGreeting.username.equals(username) && destClientServerGreeting.password.equals(password)
						&& destClientServerGreeting.pcName.equals(pcName)) {
					if (destClientType == DestClientConfig.DEST_CLIENT_TYPES.UNDEFINED) {
						return sslSocketHandler;
					}
					if (destClientType == destClientServerGreeting.destClientType) {
						return sslSocketHandler;
					}
				}
			}
		}

		if (destClientType == DestClientConfig.DEST_CLIENT_TYPES.UNDEFINED) {
			throw new DalviNiaException("PC not found (" + pcName + ") with your username and password.");
		} else {
			throw new DalviNiaException(destClientType + " PC not found (" + pcName + ") with your username and password.");
		}
	}

	/**
	 * Maps each handler from getMyDestClientSSLSocketHandlers to a DestClientDetails; the greeting
	 * cannot be null here because that method skips handlers without one.
	 */
	public synchronized Vector<DestClientDetails> getMyDestClientDetails(String username, String password) {
		Vector<DestClientDetails> myDestClientDetails = new Vector<DestClientDetails>();
		synchronized (socketHandlers) {
			if (noSocketHandlers()) {
				return new Vector<DestClientDetails>();
			}
			Vector<SSLSocketHandler> myDestClientSSLSocketHandlers = getMyDestClientSSLSocketHandlers(username, password);
			for (SSLSocketHandler sslSocketHandler : myDestClientSSLSocketHandlers) {
				DestClientDetails destClientDetail = new DestClientDetails();
				destClientDetail.dnsName = sslSocketHandler.getHostname();
				destClientDetail.pcName = sslSocketHandler.getDestClientServerGreeting().pcName;
				destClientDetail.destClientType = sslSocketHandler.getDestClientServerGreeting().destClientType;
				myDestClientDetails.add(destClientDetail);
			}

		}
		return myDestClientDetails;
	}

	/**
	 * Counts handlers with the greeting's user, password, PC name and client type, and returns
	 * true only on a second match, so one matching handler gives false and two give true.
	 */
	public synchronized boolean isPCAlreadyConnected(DestClientServerGreeting destClientServerGreeting) {
		int pcNameFoundCount = 0;
		synchronized (socketHandlers) {
			if (noSocketHandlers()) {
				return false;
			}
			Vector<SSLSocketHandler> myDestClientSSLSocketHandlers = getMyDestClientSSLSocketHandlers(destClientServerGreeting.username, destClientServerGreeting.password);
			for (SSLSocketHandler sslSocketHandler : myDestClientSSLSocketHandlers) {
				if (sslSocketHandler.getDestClientServerGreeting().pcName.equals(destClientServerGreeting.pcName)
						&& sslSocketHandler.getDestClientServerGreeting().destClientType == destClientServerGreeting.destClientType) {
					pcNameFoundCount++;
					if (pcNameFoundCount > 1) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
