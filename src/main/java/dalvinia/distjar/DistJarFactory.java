package dalvinia.distjar;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.UserOutput;
import dalvinia.destclient.DestClient;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.GenericConfigDialog;
import dalvinia.lib.io.CryptIt;
import dalvinia.lib.io.ShellCmd;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.lib.io.SimpleConfigHelper;
import dalvinia.srcclient.GenericSrcClient;

/**
 * Writes the distributable jars: a copy of dalvinia.jar whose main class is one client, holding
 * under /config/ what SimpleConfigHelper reads there: the client's saved settings encrypted with
 * the client's own jar key, its arguments, its trust store and the logos.
 */
public class DistJarFactory {
	/**
	 * Each type names its jar file, its start class, the key its client reads the jar settings
	 * with (null: the user's default key, as the server has no jar key) and its config files.
	 */
	public static enum JAR_FILE_TYPES {
		VNC_DEST_CLIENT(DalviNiaConstants.VNC_DEST_CLIENT_JAR_FILENAME, DalviNiaConstants.VNCDestClientStart,
				"APEDLF47", DalviNiaConstants.VNC_DEST_CLIENT_CONFIG_FILE),
		FILE_TRANSFER_DEST_CLIENT(DalviNiaConstants.FILE_TRANSFER_DEST_CLIENT_JAR_FILENAME,
				DalviNiaConstants.FileTransferClientStartup, "APEDLF47", DalviNiaConstants.FILE_TRANSFER_CONFIG_FILE),
		PORT_FORWARD_DEST_CLIENT(DalviNiaConstants.PORT_FORWARD_DEST_CLIENT_JAR_FILENAME,
				DalviNiaConstants.GenericDestClientStartup, "CHANGE_M", DalviNiaConstants.DEST_CLIENT_CONFIG_FILE),
		VNC_FILE_TRANSFER_SRC_CLIENT(DalviNiaConstants.VNC_FILE_TRANSFER_SRC_CLIENT_FILENAME,
				"dalvinia.srcclient.VNCSrcClient", "APEDLF47", DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE),
		PORT_FORWARD_SOURCE_CLIENT(DalviNiaConstants.PORT_FORWARD_SRC_CLIENT_JAR_FILENAME,
				DalviNiaConstants.GenericSourceClientStartup, "CHANGEME",
				DalviNiaConstants.GENERIC_SRC_CLIENT_CONFIG_FILE, DalviNiaConstants.GENERIC_SRC_CLIENTS_CONFIG_FILE),
		SERVER(DalviNiaConstants.SERVER_JAR_FILENAME, DalviNiaConstants.ServerStartup, null,
				DalviNiaConstants.SERVER_CONFIG_FILE),
		WEB_SERVER(DalviNiaConstants.WEB_SERVER_JAR_FILENAME, DalviNiaConstants.WebServerStartup, "JAR_CONF",
				DalviNiaConstants.WEBSERVER_CONFIG_FILE);

		final String jarFileName;
		final String mainClass;
		final String jarKey;
		final String[] configFiles;

		JAR_FILE_TYPES(String jarFileName, String mainClass, String jarKey, String... configFiles) {
			this.jarFileName = jarFileName;
			this.mainClass = mainClass;
			this.jarKey = jarKey;
			this.configFiles = configFiles;
		}

		/**
		 * The key the client saves its settings with outside a jar.
		 */
		String getConfigKey() {
			return this == PORT_FORWARD_SOURCE_CLIENT ? GenericSrcClient.GetDefaultEncryptKey() : DestClient.GetDefaultEncryptKey();
		}
	}

	public static final String DIST_JAR_CONFIG_FILE = "dalvinia.DistJar.cfg";
	public static final String JAR_SIGNER_CONFIG_FILE = "dalvinia.JarSigner.cfg";

	private UserOutput uo = new UserOutput();

	public DistJarFactory() {
	}

	/**
	 * Asks for the jar settings and the jar signer program, then writes the chosen client's jar
	 * into the chosen folder. Every failure is shown to the user.
	 */
	public void createDistributableJarFiles(Frame frame) {
		String title = "Create Distributable Jar Files";
		try {
			DistJarDialogConfig distJarDialogConfig = new DistJarDialogConfig();
			JarSignerProgramConfig jarSignerProgramConfig = new JarSignerProgramConfig();
			Load(distJarDialogConfig, DIST_JAR_CONFIG_FILE);
			Load(jarSignerProgramConfig, JAR_SIGNER_CONFIG_FILE);
			if (!Ask(frame, title, distJarDialogConfig)
					|| !Ask(frame, "Jar signer program (optional)", jarSignerProgramConfig)) {
				return;
			}
			distJarDialogConfig.save(DIST_JAR_CONFIG_FILE);
			jarSignerProgramConfig.save(JAR_SIGNER_CONFIG_FILE);
			File jarFile = createJarFile(new File(distJarDialogConfig.outputPath),
					GetJarFileType(distJarDialogConfig.jarTypeList), distJarDialogConfig);
			uo.info("Created " + jarFile.getAbsolutePath());
			JOptionPane.showMessageDialog(frame, "Created " + jarFile.getAbsolutePath(), title,
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			uo.error(e);
			Dialogs.showErrorDialog(frame, "Error", "Unable to create the jar file: " + e.getMessage());
		}
	}

	/**
	 * Writes the jar of one service for the startup manager: no GUI, no user config change, the
	 * PC name and credentials kept.
	 */
	public void createStartupManagerJar(File targetFolder, JAR_FILE_TYPES jarFileType) throws Exception {
		DistJarDialogConfig distJarDialogConfig = new DistJarDialogConfig();
		distJarDialogConfig.guiMode = false;
		distJarDialogConfig.includeUserCredentials = true;
		createJarFile(targetFolder, jarFileType, distJarDialogConfig);
	}

	/**
	 * Maps a DistJarDialogConfig.JARTYPELIST entry to its type.
	 */
	private static JAR_FILE_TYPES GetJarFileType(String jarTypeList) throws DalviNiaException {
		if (DistJarDialogConfig.VNC_DEST_CLIENT.equals(jarTypeList)) return JAR_FILE_TYPES.VNC_DEST_CLIENT;
		if (DistJarDialogConfig.FILE_DEST_CLIENT.equals(jarTypeList)) return JAR_FILE_TYPES.FILE_TRANSFER_DEST_CLIENT;
		if (DistJarDialogConfig.PORT_FORWARD_DEST_CLIENT.equals(jarTypeList)) return JAR_FILE_TYPES.PORT_FORWARD_DEST_CLIENT;
		if (DistJarDialogConfig.VNC_FILE_TRANSFER_SRC_CLIENT.equals(jarTypeList)) return JAR_FILE_TYPES.VNC_FILE_TRANSFER_SRC_CLIENT;
		throw new DalviNiaException("Unknown jar file: " + jarTypeList);
	}

	/**
	 * Writes the jar of jarFileType into targetFolder and signs it when a jar signer program is
	 * set. Returns the jar file.
	 */
	public File createJarFile(File targetFolder, JAR_FILE_TYPES jarFileType, DistJarDialogConfig options)
			throws Exception {
		File jarFile = new File(targetFolder, jarFileType.jarFileName);
		try {
			writeJar(jarFile, jarFileType, options);
			sign(jarFile);
		} catch (Exception e) {
			// No unfinished or unsigned jar is left behind.
			jarFile.delete();
			throw e;
		}
		return jarFile;
	}

	private void writeJar(File jarFile, JAR_FILE_TYPES jarFileType, DistJarDialogConfig options) throws Exception {
		String jarKey = jarFileType.jarKey != null ? jarFileType.jarKey : jarFileType.getConfigKey();
		Vector<String> args = new Vector<String>();
		if (options.guiMode) args.add("--gui");
		if (jarFileType == JAR_FILE_TYPES.VNC_FILE_TRANSFER_SRC_CLIENT) args.add("--show_remote_vnc_panel");

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, jarFileType.mainClass);
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), manifest)) {
			CopyDalviNiaJar(jos);
			String trustStoreFile = null;
			for (String configFile : jarFileType.configFiles) {
				String file = addConfig(jos, configFile, jarFileType.getConfigKey(), jarKey, options);
				if (trustStoreFile == null) trustStoreFile = file;
			}
			Properties jarProperties = new Properties();
			jarProperties.setProperty(SimpleConfigHelper.ARGS, String.join("\n", args));
			jarProperties.setProperty(SimpleConfigHelper.ALLOW_USER_CONFIG_CHANGE, "" + options.allowUserConfigChange);
			CryptIt cryptIt = new CryptIt();
			cryptIt.setKey(jarKey);
			jarProperties.setProperty(SimpleConfigHelper.KEY_CHECK, cryptIt.getEncrypted(SimpleConfigHelper.KEY_CHECK_TEXT));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			jarProperties.store(bytes, "DalviNia jar settings");
			AddEntry(jos, SimpleConfigHelper.JAR_PROPERTIES, bytes.toByteArray());
			AddFile(jos, SimpleConfigHelper.JAR_TRUSTSTORE, trustStoreFile);
			AddFile(jos, SimpleConfigHelper.JAR_LOGO, options.logoFile);
			AddFile(jos, SimpleConfigHelper.JAR_SMALL_LOGO, options.smallLogoFile);
		}
	}

	/**
	 * Adds the saved config file, its values decrypted with configKey and encrypted again with
	 * jarKey, the PC name and the credentials cleared and the GUI mode set as the options ask.
	 * Returns the trust store file it names, or null.
	 */
	private String addConfig(JarOutputStream jos, String configFile, String configKey, String jarKey,
			DistJarDialogConfig options) throws Exception {
		File file = SimpleConfig.GetConfigFile(configFile, true);
		if (!file.isFile()) {
			throw new DalviNiaException("No saved settings in " + file.getAbsolutePath()
					+ ": configure and run the client once from the launcher first.");
		}
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			properties.load(is);
		}
		CryptIt from = new CryptIt();
		from.setKey(configKey);
		CryptIt to = new CryptIt();
		to.setKey(jarKey);
		String trustStoreFile = null;
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if (key.equals(SimpleConfig.USE_CRYPTIT_CLASS) || value.length() == 0) continue;
			value = from.getDecrypted(value);
			// SimpleConfigList keys carry an index prefix such as "0.".
			String field = key.substring(key.indexOf('.') + 1);
			if ((options.clearPCName && field.equals("pcName"))
					|| (!options.includeUserCredentials && (field.equals("username") || field.equals("password")))) {
				value = "";
			} else if (field.equals("guiMode")) {
				// The jar's GUI mode, which its --gui argument also gives.
				value = "" + options.guiMode;
			} else if (field.equals("sslTrustStoreFile")) {
				trustStoreFile = value;
			}
			properties.setProperty(key, value.length() == 0 ? "" : to.getEncrypted(value));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		properties.store(bytes, null);
		// SimpleConfig and SimpleConfigList read it there in jar mode.
		AddEntry(jos, "/config/." + configFile, bytes.toByteArray());
		return trustStoreFile;
	}

	/**
	 * Runs the jar signer program, when one is set, with the jar file as its argument.
	 */
	private void sign(File jarFile) throws Exception {
		JarSignerProgramConfig jarSignerProgramConfig = new JarSignerProgramConfig();
		Load(jarSignerProgramConfig, JAR_SIGNER_CONFIG_FILE);
		String program = jarSignerProgramConfig.programFile;
		if (program == null || program.length() == 0) return;
		ShellCmd shellCmd = new ShellCmd();
		if (shellCmd.runSysCmd(new String[] { program, jarFile.getAbsolutePath() }) != 0) {
			throw new DalviNiaException("Signing " + jarFile.getName() + " with " + program + " failed: "
					+ shellCmd.getStdErr() + shellCmd.getStdOut());
		}
		uo.info("Signed " + jarFile.getAbsolutePath() + " with " + program);
	}

	/**
	 * Copies the classes and resources of the jar this class was loaded from (or of the build's
	 * class folder), leaving out its manifest, signatures and any /config/ entries.
	 */
	private static void CopyDalviNiaJar(JarOutputStream jos) throws Exception {
		File source = new File(DistJarFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		if (source.isDirectory()) {
			Vector<Path> paths = new Vector<Path>();
			try (Stream<Path> walk = Files.walk(source.toPath())) {
				walk.filter(Files::isRegularFile).forEach(paths::add);
			}
			for (Path path : paths) {
				String name = source.toPath().relativize(path).toString().replace(File.separatorChar, '/');
				if (IsCopied(name)) AddEntry(jos, name, Files.readAllBytes(path));
			}
		} else {
			try (ZipFile zipFile = new ZipFile(source)) {
				for (ZipEntry entry : Collections.list(zipFile.entries())) {
					if (!entry.isDirectory() && IsCopied(entry.getName())) {
						AddEntry(jos, entry.getName(), zipFile.getInputStream(entry).readAllBytes());
					}
				}
			}
		}
	}

	private static boolean IsCopied(String name) {
		return !name.startsWith("META-INF/") && !name.startsWith("config/");
	}

	/**
	 * @param name a resource name, with or without its leading slash
	 */
	private static void AddEntry(JarOutputStream jos, String name, byte[] bytes) throws IOException {
		jos.putNextEntry(new JarEntry(name.startsWith("/") ? name.substring(1) : name));
		jos.write(bytes);
		jos.closeEntry();
	}

	/**
	 * Adds the file under name; an empty or null filename adds nothing.
	 */
	private static void AddFile(JarOutputStream jos, String name, String filename) throws IOException {
		if (filename == null || filename.length() == 0) return;
		AddEntry(jos, name, Files.readAllBytes(new File(filename).toPath()));
	}

	/**
	 * Shows the config in a dialog; true when OK was chosen.
	 */
	private static boolean Ask(Frame frame, String title, SimpleConfig config) throws Exception {
		GenericConfigDialog dialog = new GenericConfigDialog(frame, title);
		dialog.setConfig(config);
		dialog.setVisible(true);
		return dialog.isOkSelected();
	}

	/**
	 * Loads the settings saved last time; a first run keeps the defaults.
	 */
	private static void Load(SimpleConfig config, String configFile) {
		try {
			config.load(configFile);
		} catch (Exception e) {
		}
	}
}
