/*
 * Saves a list of config objects to a properties file and rebuilds the list from that file. save
 * walks the elements and writes each element's class name under "i.CLASSNAME" and each public
 * field's text under "i.fieldName", with values optionally encrypted by CryptIt. load reads either
 * the file or a resource bundled in the jar, depending on the helper, and picks a cipher. Then,
 * for i = 0, 1, and so on, it creates the named class by reflection and passes that index's
 * entries to SimpleConfig.LoadFields. The LOADFROMJAR flag is set in the constructor and turns
 * save into a no-op that returns null.
 */
package dalvinia.lib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Extends the raw Vector, so elements can be of any type, but save casts each one to SimpleConfig.
 */
public class SimpleConfigList extends Vector
{  
  /**
   * Written by Properties.store as the comment line at the top of the saved file.
   */
  public String configurationFileHeader = "";
  /**
   * Read only by save; load asks its own SimpleConfigHelper instead of checking this field.
   */
  public boolean LOADFROMJAR = false;
  

  /**
   * Creates a new instance of SimpleConfigList
   */
  public SimpleConfigList()
  {
      SimpleConfigHelper simpleConfigHelper = new SimpleConfigHelper();    
      LOADFROMJAR = simpleConfigHelper.isConfigFromJar();
  }
    
  /**
   * @param filename  config filename
   *
   * @param useJavaHomePath passed on to SimpleConfig.GetConfigFile to
   *        determine the path of the config file.
   * 
   */
  public File save(String filename, boolean useJavaHomePath, String cryptKey) throws IllegalAccessException,
                                             FileNotFoundException,
                                             IOException,
                                             ClassCastException
  {
      // Callers get null instead of a File when the config comes from the jar, so nothing is
      // written.
      if (LOADFROMJAR)
          return null;
      
    CryptInterface crypt = null;
    Properties properties = new Properties();
    int simpleConfigCount = size();
    // Marks the file as written with CryptIt so load picks the matching cipher
    properties.put(SimpleConfig.USE_CRYPTIT_CLASS, "True");
    
    // A null key leaves every value in plain text.
    if (cryptKey != null)
    {        
        crypt = new CryptIt();        
        crypt.setKey(cryptKey);
    }

    for (int i = 0; i < simpleConfigCount; i++)
    {
        // An element that is not a SimpleConfig makes this throw ClassCastException, which stops
        // the save before the file is opened.
        SimpleConfig simpleConfig = (SimpleConfig)elementAt(i);
        addToProps(i + ".CLASSNAME", simpleConfig.getClass().getName(), properties, crypt);
        // getFields returns only public fields, including inherited ones, so non-public state is
        // not saved.
        Field[] fields = simpleConfig.getClass().getFields();
        for (int j = 0; j < fields.length; j++)
        {
            // For example, element 2 with a field named port gives the key "2.port".
            String key = i + "." + fields[j].getName();
            // A null field value is stored as the empty string, and addToProps never encrypts
            // that.
            String val = "";
            Object obj = fields[j].get(simpleConfig);            
            if (obj != null)            
              val = obj.toString();
            
            addToProps(key, val, properties, crypt);
        }
    }
    
    File file = SimpleConfig.GetConfigFile(filename, useJavaHomePath);
    FileOutputStream fos = new FileOutputStream(file);
    // The finally block closes the stream even if store throws, and the exception still reaches
    // the caller.
    try
    {
      properties.store(fos, configurationFileHeader);
    }
    finally
    {
      fos.close();
    }
    return file;
  } 

  public File save(String filename, boolean useJavaHomePath) throws IllegalAccessException,
                                           FileNotFoundException,
                                           IOException,
                                           ClassCastException
  {
    return save(filename, useJavaHomePath, null);
  }
  
  /**
   * The path flag defaults to true.
   */
  public File save(String filename, String cryptKey) throws IllegalAccessException,
                                             FileNotFoundException,
                                             IOException,
                                             ClassCastException
  {
    return save(filename, true, cryptKey);
  }

  public File save(String filename) throws IllegalAccessException,
                                             FileNotFoundException,
                                             IOException,
                                             ClassCastException
  {
    return save(filename, true, null);
  }
  

  /**
   * Entries with a null or empty key are dropped silently; empty or null values are stored without
   * encryption.
   */
  private void addToProps(String key, String value, Properties properties, CryptInterface crypt)
  {
      if ((key == null) || (key.length() == 0))
          return;
      
      if ((crypt == null) || (value == null) || (value.length() == 0))
        properties.put(key, value);
      else
        properties.put(key, crypt.getEncrypted(value));
  }
  
  /**
   * A missing key yields null whether or not a cipher is set, and load treats that null as the end
   * of the list.
   */
  private String getPropValue(String key, Properties properties, CryptInterface crypt) throws IOException
  {
    if (crypt == null)
      return properties.getProperty(key);
    
    String value = properties.getProperty(key);        
    
    if ((value != null) && (value.length() > 0) && (crypt != null))
      value = crypt.getDecrypted(value);
    
    return value;
  }

  public void load(String filename, boolean useJavaHomePath, String cryptKey) throws IllegalAccessException,
                                           FileNotFoundException,
                                           IOException,
                                           ClassNotFoundException,
                                           InstantiationException,
                                           IncorrectKeyException,
                                           NoSuchAlgorithmException
  {
    InputStream is = null;
    Properties properties = new Properties();
    CryptInterface crypt = null;
    
    // A new helper is made on each call, so the source is decided again for every load.
    SimpleConfigHelper simpleConfigHelper = new SimpleConfigHelper();
    
    if (simpleConfigHelper.isConfigFromJar())
    {
        // For example, filename "app.cfg" becomes the classpath resource "/config/.app.cfg".
        String configFile = "/config/." + filename;
        is = this.getClass().getResourceAsStream(configFile);
        properties.load(is);
        is.close();
        // The key is checked only after the resource has been read and closed.
        simpleConfigHelper.verifyKey(cryptKey);
    }
    else
    {
        File configFile = SimpleConfig.GetConfigFile(filename, useJavaHomePath);
        is = new FileInputStream(configFile);
        // The finally block closes the file stream even when parsing fails.
        try
        {
          properties.load(is);
        }
        finally
        {
          is.close();
        }

        // A file without the CryptIt marker gets backed up through SimpleConfig.BackupConfigFile
        // before its entries are used.
        if (!properties.containsKey(SimpleConfig.USE_CRYPTIT_CLASS)) 
            SimpleConfig.BackupConfigFile(configFile.getAbsolutePath());                
    }

    // With a null or empty key, crypt stays null and every value is read as stored.
    if ((cryptKey != null) && (cryptKey.length() > 0))
    {
      boolean useCryptItClass = false;
      Enumeration keyEnumeration = properties.keys();

      while (keyEnumeration.hasMoreElements())
      {
        String key = keyEnumeration.nextElement().toString();
        // The marker only has to appear somewhere inside a key, not match it exactly. A hit
        // selects CryptIt, and no hit falls back to Crypt.
        if (key.indexOf(SimpleConfig.USE_CRYPTIT_CLASS) != -1)
        {
          useCryptItClass = true;
          break;
        }
      }
      
      if (useCryptItClass)
        crypt = new CryptIt();
      else
      crypt = new Crypt();
    
      crypt.setKey(cryptKey);
    }
    
    // Indexes are read in order from 0. If entries 0 and 2 exist but 1 is missing, only element 0
    // is loaded.
    int i = 0;

    while (true)
    {
        String className = getPropValue(i + ".CLASSNAME", properties, crypt);        
        if (className == null)
            break;
            
        // The class needs an accessible no-arg constructor. Any failure here propagates, and
        // elements already added stay in the list.
        Class objectClass = Class.forName(className);
        Object objectInstance = objectClass.newInstance();

        // Every key is scanned again for each element, so the work grows with elements times
        // entries.
        Enumeration e = properties.keys();
        Properties objectInstanceProperties = new Properties();

        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();

            if (key != null)
            {
              if (key.equals("LOADFROMJAR"))
                continue;                            
            }
              
            // The trailing dot keeps index 1 from matching keys such as "10.port".
            if (key.startsWith(i + "."))
            {
                int pos = key.indexOf(".");
                // Only the text up to the first dot is cut off, so "3.port" becomes "port" and
                // "3.CLASSNAME" is passed on as "CLASSNAME".
                String fieldName = key.substring(pos + 1);
                String fieldValue = getPropValue(key, properties, crypt);                
                objectInstanceProperties.put(fieldName, fieldValue);
            }     
        }
        
        SimpleConfig.LoadFields(objectInstance, objectInstanceProperties, null);
        // Loaded objects are appended without clearing the list first, so loading twice gives
        // duplicates.
        addElement(objectInstance);
        i++;
    }
  }
  
  public void load(String filename, boolean useJavaHomePath) throws IllegalAccessException,
                                           FileNotFoundException,
                                           IOException,
                                           ClassNotFoundException,
                                           InstantiationException,
                                           IncorrectKeyException,
                                           NoSuchAlgorithmException
  {
      load(filename, useJavaHomePath, null);
  }
  
  public void load(String filename, String cryptKey) throws IllegalAccessException,
                                             FileNotFoundException,
                                             IOException,
                                             ClassNotFoundException,
                                             InstantiationException,
                                             IncorrectKeyException,
                                             NoSuchAlgorithmException
  {
    load(filename, true, cryptKey);
  }

  public void load(String filename) throws IllegalAccessException,
                                             FileNotFoundException,
                                             IOException,
                                             ClassNotFoundException,
                                             InstantiationException,
                                             IncorrectKeyException,
                                             NoSuchAlgorithmException
  {
    load(filename, true, null);
  }

  public void setConfigFileHeaderLine(String configurationFileHeader)
  {
    this.configurationFileHeader = configurationFileHeader;
  }

  public String getConfigFileHeaderLine()
  {
      return configurationFileHeader;
  }
}
