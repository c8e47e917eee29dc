package dalvinia.lib.io;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import dalvinia.lib.gui.PasswordJDialog;

/**
 * Reads what a distributable jar holds besides the classes: /config/jar.properties (the client's
 * arguments, one per line under "args", "allowUserConfigChange", and "keyCheck", a known text
 * encrypted with the jar key), the config files as /config/.NAME, the trust store as
 * /config/truststore and the logos as /config/small_logo.png and /config/logo.png. Outside such a
 * jar, none of them exists. Also asks the user for credentials.
 */
public class SimpleConfigHelper
{
	public static final String JAR_PROPERTIES = "/config/jar.properties";
	public static final String JAR_TRUSTSTORE = "/config/truststore";
	public static final String JAR_SMALL_LOGO = "/config/small_logo.png";
	public static final String JAR_LOGO = "/config/logo.png";
	public static final String KEY_CHECK_TEXT = "DalviNia key check";
	/** The keys of JAR_PROPERTIES, as DistJarFactory writes them. */
	public static final String ARGS = "args";
	public static final String ALLOW_USER_CONFIG_CHANGE = "allowUserConfigChange";
	public static final String KEY_CHECK = "keyCheck";

	private Properties jarProperties;

	public SimpleConfigHelper()
	{
		InputStream is = getClass().getResourceAsStream(JAR_PROPERTIES);
		if (is != null)
		{
			try
			{
				Properties properties = new Properties();
				properties.load(is);
				is.close();
				jarProperties = properties;
			}
			catch (IOException e)
			{
			}
		}
	}

	public boolean isConfigFromJar()
	{
		return jarProperties != null;
	}

	public String[] getArgsFromJar()
	{
		if (jarProperties == null)
			return new String[0];
		String args = jarProperties.getProperty(ARGS, "");
		if (args.length() == 0)
			return new String[0];
		return args.split("\n");
	}

	public boolean allowUserConfigChange()
	{
		if (jarProperties == null)
			return true;
		return Boolean.parseBoolean(jarProperties.getProperty(ALLOW_USER_CONFIG_CHANGE, "false"));
	}

	/**
	 * Writes the jar's trust store into dir.
	 * @return the path of the written file, or null when the jar holds none
	 */
	public String extractTrustStoreTo(String dir) throws IOException
	{
		InputStream is = getClass().getResourceAsStream(JAR_TRUSTSTORE);
		if (is == null)
			return null;
		File file = new File(dir, "dalvinia_truststore");
		try
		{
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			is.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * @throws IncorrectKeyException when key is not the key the jar's config was written with
	 */
	public void verifyKey(String key) throws IncorrectKeyException
	{
		if (jarProperties == null)
			return;
		try
		{
			CryptIt cryptIt = new CryptIt();
			cryptIt.setKey(key == null ? "" : key);
			if (KEY_CHECK_TEXT.equals(cryptIt.getDecrypted(jarProperties.getProperty(KEY_CHECK))))
				return;
		}
		catch (IOException e)
		{
		}
		throw new IncorrectKeyException("Incorrect key for the configuration in this jar file");
	}

	public ImageIcon getSmallLogoImageIcon()
	{
		return GetImageIcon(JAR_SMALL_LOGO);
	}

	public ImageIcon getLogoImageIcon()
	{
		return GetImageIcon(JAR_LOGO);
	}

	private static ImageIcon GetImageIcon(String resource)
	{
		URL url = SimpleConfigHelper.class.getResource(resource);
		if (url == null)
			return null;
		return new ImageIcon(url);
	}

	/**
	 * Asks for a username and password, in a dialog in GUI mode, else on the console.
	 * @return the username at index 0 and the password at index 1 (both null when cancelled)
	 */
	public static String[] GetCredentials(boolean gui, Frame parent)
	{
		String[] credentials = new String[2];
		if (gui)
		{
			JTextField usernameField = new JTextField(16);
			JPasswordField passwordField = new JPasswordField(16);
			JPanel panel = new JPanel(new GridLayout(2, 2));
			panel.add(new JLabel("Username"));
			panel.add(usernameField);
			panel.add(new JLabel("Password"));
			panel.add(passwordField);
			if (JOptionPane.showConfirmDialog(parent, panel, "Enter your username and password",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
			{
				credentials[0] = usernameField.getText();
				credentials[1] = new String(passwordField.getPassword());
			}
		}
		else
		{
			System.out.print("INPUT: Please enter your username: ");
			credentials[0] = ReadConsoleLine(false);
			System.out.print("INPUT: Please enter your password: ");
			credentials[1] = ReadConsoleLine(true);
		}
		return credentials;
	}

	/**
	 * Asks for one password.
	 * @return the password, or null when cancelled
	 */
	public static String GetPassword(boolean gui, Frame parent)
	{
		if (gui)
		{
			PasswordJDialog passwordJDialog = new PasswordJDialog(parent, "Password", "Enter the password");
			passwordJDialog.setVisible(true);
			return passwordJDialog.getPassword();
		}
		System.out.print("INPUT: Please enter the password: ");
		return ReadConsoleLine(true);
	}

	/**
	 * Reads one line from the console, unbuffered so that later readers of System.in see the
	 * following lines. Null at the end of input.
	 */
	private static String ReadConsoleLine(boolean hidden)
	{
		if (hidden && System.console() != null)
		{
			char[] password = System.console().readPassword();
			return password == null ? null : new String(password);
		}
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try
		{
			int b;
			while ((b = System.in.read()) != -1 && b != '\n')
			{
				if (b != '\r')
					line.write(b);
			}
			if (b == -1 && line.size() == 0)
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
