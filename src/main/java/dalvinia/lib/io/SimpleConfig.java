package dalvinia.lib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of every configuration class. The public fields of the object are saved as properties,
 * the values encrypted with CryptIt when a key is given (SimpleConfigList does the same for a
 * list of configs). A config read from a distributable jar is never written back.
 */
public class SimpleConfig
{
	/** Marks a file whose values were encrypted with CryptIt rather than Crypt. */
	public static final String USE_CRYPTIT_CLASS = "USE_CRYPTIT_CLASS";

	/** The file used by load(boolean) and save(). */
	protected String CONFIG_FILENAME = getClass().getName() + ".cfg";

	public boolean isValid()
	{
		return true;
	}

	public boolean loadFromJar()
	{
		return new SimpleConfigHelper().isConfigFromJar();
	}

	/**
	 * @return the config file: <user.home>/.name when useJavaHomePath is true, else
	 *         <user.dir>/.name. An absolute name is used as it is.
	 */
	public static File GetConfigFile(String filename, boolean useJavaHomePath)
	{
		File file = new File(filename);
		if (file.isAbsolute())
			return file;
		String dir = System.getProperty(useJavaHomePath ? "user.home" : "user.dir");
		return new File(dir, "." + filename);
	}

	public static void BackupConfigFile(String filename) throws IOException
	{
		Files.copy(new File(filename).toPath(), new File(filename + ".bak").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Sets the public fields of obj from the properties holding their names. Values are
	 * decrypted with crypt when it is not null. Properties naming no field are ignored.
	 */
	public static void LoadFields(Object obj, Properties properties, CryptInterface crypt) throws IllegalAccessException, IOException
	{
		for (Field field : obj.getClass().getFields())
		{
			if (!IsSetting(field))
				continue;
			String name = field.getName();
			Class<?> type = field.getType();
			if (Vector.class.isAssignableFrom(type))
			{
				String size = GetValue(properties, name + ".size", crypt);
				if (size == null || size.length() == 0)
					continue;
				Vector<String> vector = new Vector<String>();
				for (int i = 0; i < Integer.parseInt(size); i++)
				{
					String element = GetValue(properties, name + "." + i, crypt);
					vector.add(element == null ? "" : element);
				}
				field.set(obj, vector);
				continue;
			}
			String value = GetValue(properties, name, crypt);
			if (value == null)
				continue;
			try
			{
				if (type == String.class)
					field.set(obj, value);
				else if (type == int.class)
					field.setInt(obj, Integer.parseInt(value.trim()));
				else if (type == long.class)
					field.setLong(obj, Long.parseLong(value.trim()));
				else if (type == boolean.class)
					field.setBoolean(obj, Boolean.parseBoolean(value.trim()));
				else if (type == double.class)
					field.setDouble(obj, Double.parseDouble(value.trim()));
				else if (type == float.class)
					field.setFloat(obj, Float.parseFloat(value.trim()));
				else if (type.isEnum() && value.length() > 0)
					field.set(obj, Enum.valueOf(type.asSubclass(Enum.class), value.trim()));
			}
			catch (IllegalArgumentException e)
			{
				// A value that does not parse leaves the field's default.
			}
		}
	}

	/**
	 * @return true for the fields that are saved: public, neither static nor final
	 */
	private static boolean IsSetting(Field field)
	{
		return !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers());
	}

	private static String GetValue(Properties properties, String key, CryptInterface crypt) throws IOException
	{
		String value = properties.getProperty(key);
		if (crypt != null && value != null && value.length() > 0)
			value = crypt.getDecrypted(value);
		return value;
	}

	private static void Put(Properties properties, String key, String value, CryptInterface crypt)
	{
		if (crypt == null || value.length() == 0)
			properties.put(key, value);
		else
			properties.put(key, crypt.getEncrypted(value));
	}

	public File save(String filename, boolean useJavaHomePath, String cryptKey) throws IllegalAccessException, IOException
	{
		if (loadFromJar())
			return null;

		Properties properties = new Properties();
		properties.put(USE_CRYPTIT_CLASS, "True");
		CryptInterface crypt = null;
		if (cryptKey != null)
		{
			crypt = new CryptIt();
			crypt.setKey(cryptKey);
		}
		for (Field field : getClass().getFields())
		{
			if (!IsSetting(field))
				continue;
			Object obj = field.get(this);
			if (obj instanceof Vector)
			{
				Vector<?> vector = (Vector<?>) obj;
				Put(properties, field.getName() + ".size", Integer.toString(vector.size()), crypt);
				for (int i = 0; i < vector.size(); i++)
					Put(properties, field.getName() + "." + i, String.valueOf(vector.elementAt(i)), crypt);
			}
			else
				Put(properties, field.getName(), obj == null ? "" : obj.toString(), crypt);
		}
		File file = GetConfigFile(filename, useJavaHomePath);
		FileOutputStream fos = new FileOutputStream(file);
		try
		{
			properties.store(fos, "");
		}
		finally
		{
			fos.close();
		}
		return file;
	}

	public File save(String filename, String cryptKey) throws IllegalAccessException, IOException
	{
		return save(filename, true, cryptKey);
	}

	public File save(String filename) throws IllegalAccessException, IOException
	{
		return save(filename, true, null);
	}

	public File save() throws IllegalAccessException, IOException
	{
		return save(CONFIG_FILENAME, true, null);
	}

	/**
	 * @throws IncorrectKeyException when the values cannot be decrypted with cryptKey
	 */
	public void load(String filename, boolean useJavaHomePath, String cryptKey) throws IOException, IncorrectKeyException
	{
		Properties properties = new Properties();
		SimpleConfigHelper simpleConfigHelper = new SimpleConfigHelper();
		if (simpleConfigHelper.isConfigFromJar())
		{
			InputStream is = getClass().getResourceAsStream("/config/." + filename);
			if (is == null)
				throw new IOException("/config/." + filename + " not found in the jar");
			try
			{
				properties.load(is);
			}
			finally
			{
				is.close();
			}
			simpleConfigHelper.verifyKey(cryptKey);
		}
		else
		{
			File configFile = GetConfigFile(filename, useJavaHomePath);
			InputStream is = new FileInputStream(configFile);
			try
			{
				properties.load(is);
			}
			finally
			{
				is.close();
			}
			if (!properties.containsKey(USE_CRYPTIT_CLASS))
				BackupConfigFile(configFile.getAbsolutePath());
		}

		CryptInterface crypt = null;
		if (cryptKey != null && cryptKey.length() > 0)
		{
			crypt = properties.containsKey(USE_CRYPTIT_CLASS) ? new CryptIt() : new Crypt();
			crypt.setKey(cryptKey);
		}
		try
		{
			LoadFields(this, properties, crypt);
		}
		catch (IllegalAccessException e)
		{
			throw new IOException(e);
		}
		catch (IOException e)
		{
			throw new IncorrectKeyException("Incorrect key for " + filename + " (" + e.getMessage() + ")");
		}
	}

	public void load(String filename, String cryptKey) throws IOException, IncorrectKeyException
	{
		load(filename, true, cryptKey);
	}

	public void load(String filename) throws IOException, IncorrectKeyException
	{
		load(filename, true, null);
	}

	public void load(boolean useJavaHomePath) throws IOException, IncorrectKeyException
	{
		load(CONFIG_FILENAME, useJavaHomePath, null);
	}
}
