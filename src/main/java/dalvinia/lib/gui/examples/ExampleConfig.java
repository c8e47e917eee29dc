package dalvinia.lib.gui.examples;

import dalvinia.lib.io.SimpleConfig;

/**
 * Configuration for my application
 */
public class ExampleConfig
  extends SimpleConfig
{
  // Configuration items
  //
  // Files
  public String logoFile        = "C:\\temp\\br.py";
  /**
   * the window icon file
   */
  public String smallLogoFile   = "C:\\temp\\small_logo.png";
  
  // Services
  public boolean guiMode = true;
  
  // Group access
  public boolean groupAccess          = true;
  public String  groupUsername        = "aGroup";
  public String  groupPassword        = "aPassword";
  
  // VNC server
  public boolean startVNCServer = true;
  public int vncServerPort      = 5900;
  
  // Other
  public int    dalviNiaServerReconnectDelay = 5000;
  public float aFloatAttr = 1.2f;
  public long aLongAttr = 1000000000l;
  public double aDoubleAttr = .000000001;

  public String heightList = "MEDIUM";
  
  /** 
   * override default constructor to set config filename
   */
  public ExampleConfig() {
    // Set in the constructor so every instance carries this config file name.
    CONFIG_FILENAME = "ExampleConfig";
  }
  
  // Configuration attribute dialog text
  // Attribute dialog text is parsed as follows:
  //
  // 1st token = label text
  // 2nd token = tool tip text (optional)
  // 3rd token = low range value (optional)
  // 4th token = high range value (optional)
  //
  // Files
  public static final String LOGOFILE_ATTRS                     = "Logo file\tThe logo file to be displayed at program startup";
  /**
   * the small logo file along with descriptions
   */
  public static final String SMALLLOGOFILE_ATTRS                = "Window icon file\tThe Icon in the top left hand corner of each window and dialog";
  
  public static final String GUIMODE_ATTRS = "GUI mode\tEnable/Disable GUI mode for the deployed application";
  
  // Group access
  public static final String GROUPACCESS_ATTRS                  = "Group access";
  /**
   * A string with only a label token leaves out the tool tip and range. Each constant is named
   * after its field in upper case with _ATTRS added, e.g. vncServerPort and VNCSERVERPORT_ATTRS.
   */
  public static final String GROUPUSERNAME_ATTRS                = "Group access username";
  public static final String GROUPPASSWORD_ATTRS                = "Group access password";
  
  // VNC server
  public static final String STARTVNCSERVER_ATTRS               = "Start VNC server";
  /**
   * Tokens are tab separated. Label, tool tip, then the range 1 to 65535, which is the span of TCP
   * port numbers.
   */
  public static final String VNCSERVERPORT_ATTRS                = "VNC server port\tThe VNC server TCP/IP port\t1\t65535";
  
  // Other
  public static final String DALVINIASERVERRECONNECTDELAY_ATTRS  = "DalviNia server reconnect delay";
  public static final String AFLOATATTR_ATTRS = "aFloat label text";
  public static final String ALONGATTR_ATTRS = "aLong label text";
  /**
   * Range tokens may be decimals for a double attribute.
   */
  public static final String ADOUBLEATTR_ATTRS = "aDouble label text\tThe tool tip Text\t1.2\t1.3";

  public static final String HEIGHTLIST_ATTRS = "height_list label text";
  
  /**
   * Tab separated choices SMALL, MEDIUM and LARGE paired with heightList, whose default MEDIUM is
   * one of them.
   */
  public static final String HEIGHTLIST = "SMALL\tMEDIUM\tLARGE";
  
  /**
   * One name = value line per attribute, each ending in a newline.
   */
  public String toString()
  {
    StringBuffer sBuf = new StringBuffer();
    sBuf.append("logoOpenFile                = " + logoFile + "\n");
    sBuf.append("smallLogoOpenFile           = " + smallLogoFile + "\n");
    sBuf.append("guiMode                     = " + guiMode + "\n");
    
    sBuf.append("groupAccess                 = " + groupAccess + "\n");
    sBuf.append("groupUsername               = " + groupUsername + "\n");
    sBuf.append("groupPassword               = " + groupPassword + "\n");
    
    sBuf.append("startVNCServer              = " + startVNCServer + "\n");
    sBuf.append("vncServerPort               = " + vncServerPort + "\n");
    sBuf.append("dalviNiaServerReconnectDelay = " + dalviNiaServerReconnectDelay + "\n");
    sBuf.append("aFloatAttr                  = " + aFloatAttr + "\n");
    sBuf.append("aLongAttr                   = " + aLongAttr + "\n");
    sBuf.append("aDoubleAttr                 = " + aDoubleAttr + "\n");
    sBuf.append("heightList                  = " + heightList + "\n");
    return sBuf.toString();
  }
  
  /**
   * @return true
   */
  public boolean isValid()
  {
    
    // Dummy
    return true;
  }
  
}
