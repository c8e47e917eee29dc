package dalvinia.distjar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.lib.io.IncorrectKeyException;
import dalvinia.lib.io.ShellCmd;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;

/**
 * Tests the distribution jars that DistJarFactory builds, against settings saved into a temporary
 * home folder before each test. One test loads a jar in an isolated class loader and reads its
 * embedded settings back. Another runs a jar in a fresh JVM and watches its console client try to
 * reach the saved server. A third checks signing through a configured signer program, including a
 * signer that fails. user.home points to the temporary folder during each test and is restored
 * after it.
 */
class DistJarFactoryTest {
	/**
	 * Settings as a client saves them (SimpleConfig stores fields by name).
	 */
	public static class SavedSettings extends SimpleConfig {
		public String serverName = "";
		public int serverPort;
		public String pcName = "";
		public String username = "";
		public String password = "";
		public String sslTrustStoreFile = "";
	}

	/**
	 * The user name followed by a fixed suffix, cut to eight characters, so a user name of eight
	 * or more characters gives just its first eight.
	 */
	private static final String DEFAULT_KEY = (System.getProperty("user.name") + "0adjh37d").substring(0, 8);

	@TempDir
	File dir;

	private String userHome;

	/**
	 * Taken from a server socket that is closed at once, so the port was free at that moment. The
	 * assertions compare the loaded or contacted port with it.
	 */
	private int serverPort;

	@BeforeEach
	void saveSettings() throws Exception {
		userHome = System.getProperty("user.home");
		// Changed before the saves below and put back in restoreHome, since system properties are
		// JVM-wide and the change would otherwise carry into later tests.
		System.setProperty("user.home", dir.getPath());
		File trustStore = new File(dir, "server.truststore");
		// Three known bytes, compared after the trust store is extracted from the jar.
		Files.write(trustStore.toPath(), new byte[] { 1, 2, 3 });
		SavedSettings saved = new SavedSettings();
		saved.serverName = "127.0.0.1";
		// A port that nothing listens on.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			serverPort = serverSocket.getLocalPort();
		}
		saved.serverPort = serverPort;
		saved.pcName = "office";
		saved.username = "alice";
		saved.password = "secret";
		saved.sslTrustStoreFile = trustStore.getPath();
		// The same settings, under the same key, go to both the destination client and the VNC
		// source client config files.
		saved.save(DalviNiaConstants.DEST_CLIENT_CONFIG_FILE, true, DEFAULT_KEY);
		saved.save(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, true, DEFAULT_KEY);
	}

	@AfterEach
	void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	void jarReadBackInJarMode() throws Exception {
		DistJarDialogConfig options = new DistJarDialogConfig();
		// The assertion below expects the PC name, user name and password to come back empty,
		// while the server name and port survive.
		options.clearPCName = true;
		File jar = new DistJarFactory().createJarFile(dir, DistJarFactory.JAR_FILE_TYPES.PORT_FORWARD_DEST_CLIENT,
				options);
		// The jar's classes, and this test's settings class beside them, with nothing of the build.
		URL testClasses = SavedSettings.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is the platform loader rather than the application loader, so
		// SimpleConfigHelper and SavedSettings are loaded again from the jar and the test classes
		// instead of from the build.
		try (URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toURI().toURL(), testClasses },
				ClassLoader.getPlatformClassLoader())) {
			// Called through reflection because this class is a different Class object from the
			// SimpleConfigHelper the test was compiled against.
			Object helper = jarLoader.loadClass(SimpleConfigHelper.class.getName()).getConstructor().newInstance();
			assertEquals(true, Invoke(helper, "isConfigFromJar"));
			assertArrayEquals(new String[] { "--gui" }, (String[]) Invoke(helper, "getArgsFromJar"));
			assertEquals(false, Invoke(helper, "allowUserConfigChange"));
			File trustStore = new File((String) Invoke(helper, "extractTrustStoreTo", dir.getPath()));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(trustStore.toPath()));

			Object settings = jarLoader.loadClass(SavedSettings.class.getName()).getConstructor().newInstance();
			// Loading with this key succeeds, while the key the settings were saved with fails
			// below, so the jar's copy is read with a different key.
			Invoke(settings, "load", DalviNiaConstants.DEST_CLIENT_CONFIG_FILE, true, "CHANGE_M");
			String loaded = "";
			for (String field : new String[] { "serverName", "serverPort", "pcName", "username", "password" })
				loaded += settings.getClass().getField(field).get(settings) + ",";
			assertEquals("127.0.0.1," + serverPort + ",,,,", loaded);

			// Reflection wraps the thrown exception. Its class is compared by name because the
			// jar's IncorrectKeyException is a different Class from the test's own.
			InvocationTargetException wrongKey = assertThrows(InvocationTargetException.class,
					() -> Invoke(settings, "load", DalviNiaConstants.DEST_CLIENT_CONFIG_FILE, true, DEFAULT_KEY));
			assertEquals(IncorrectKeyException.class.getName(), wrongKey.getCause().getClass().getName());
		}
	}

	@Test
	@Timeout(120)
	void jarStartsItsClientWithTheEmbeddedSettings() throws Exception {
		DistJarDialogConfig options = new DistJarDialogConfig();
		// Without the GUI the client uses the console, whose prompts the test reads and answers.
		options.guiMode = false;
		File jar = new DistJarFactory().createJarFile(dir, DistJarFactory.JAR_FILE_TYPES.PORT_FORWARD_DEST_CLIENT,
				options);
		File otherHome = new File(dir, "home");
		// A separate home with no saved settings, so the client has only what the jar carries.
		otherHome.mkdir();
		// Nothing listens on the saved server port, so the client keeps reconnecting to it.
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + otherHome, "-jar", jar.getPath()).directory(otherHome).redirectErrorStream(true)
				.start();
		try {
			// Answers the user name and password prompts in advance.
			client.getOutputStream().write("bob\nsecret\n".getBytes());
			client.getOutputStream().flush();
			String output = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// Reads until the reconnect message appears or the output ends; @Timeout stops the
			// test if the client prints neither.
			for (String line; !output.contains("reconnect to") && (line = reader.readLine()) != null;)
				output += line + "\n";
			assertTrue(output.contains("Please enter your username"), output);
			assertTrue(output.contains("reconnect to 127.0.0.1:" + serverPort), output);
		} finally {
			// The client keeps retrying, so it is killed rather than waited for.
			client.destroyForcibly();
		}
	}

	@Test
	void jarSignedByTheJarSignerProgram() throws Exception {
		String bin = System.getProperty("java.home") + "/bin/";
		File keystore = new File(dir, "test.jks");
		// Creates a throwaway RSA key, valid for two days, in a keystore inside the temporary
		// folder.
		assertEquals(0, new ShellCmd().runSysCmd(new String[] { bin + "keytool", "-genkeypair", "-keystore",
				keystore.getPath(), "-storepass", "password", "-alias", "dalvinia", "-dname", "CN=DalviNia Test",
				"-keyalg", "RSA", "-validity", "2" }));
		File script = new File(dir, "sign.sh");
		// The script gets the jar path as its first argument and signs that jar in place with the
		// test key.
		Files.writeString(script.toPath(), "#!/bin/sh\nexec " + bin + "jarsigner -keystore " + keystore
				+ " -storepass password \"$1\" dalvinia\n");
		script.setExecutable(true);
		JarSignerProgramConfig jarSignerProgramConfig = new JarSignerProgramConfig();
		jarSignerProgramConfig.programFile = script.getPath();
		// Once this config file is saved, createJarFile is expected to sign through the script,
		// and the verify check below confirms it.
		jarSignerProgramConfig.save(DistJarFactory.JAR_SIGNER_CONFIG_FILE);

		File jar = new DistJarFactory().createJarFile(dir, DistJarFactory.JAR_FILE_TYPES.VNC_FILE_TRANSFER_SRC_CLIENT,
				new DistJarDialogConfig());
		ShellCmd verify = new ShellCmd();
		assertEquals(0, verify.runSysCmd(new String[] { bin + "jarsigner", "-verify", jar.getPath() }));
		assertTrue(verify.getStdOut().contains("jar verified."), verify.getStdOut());

		// A failing signer is reported and leaves no unsigned jar.
		jarSignerProgramConfig.programFile = "false";
		// false is the standard command that exits with status 1.
		jarSignerProgramConfig.save(DistJarFactory.JAR_SIGNER_CONFIG_FILE);
		assertThrows(DalviNiaException.class, () -> new DistJarFactory().createJarFile(dir,
				DistJarFactory.JAR_FILE_TYPES.VNC_FILE_TRANSFER_SRC_CLIENT, new DistJarDialogConfig()));
		// The jar left at this path by the first build is gone after the failed rebuild.
		assertFalse(jar.exists());
	}

	/**
	 * Takes the first public method that matches by name and argument count, in the order
	 * getMethods returns them, without looking at parameter types. An InvocationTargetException
	 * passes out to the caller, and the wrong-key assertion relies on that.
	 */
	private static Object Invoke(Object object, String name, Object... args) throws Exception {
		for (Method method : object.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
				return method.invoke(object, args);
		}
		throw new NoSuchMethodException(name);
	}
}
