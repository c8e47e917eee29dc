/*
 * Holds the settings for building a distributable client jar as public fields with defaults, plus
 * a label and help text for each setting, and checks that a jar type is chosen and that the output
 * directory exists and is writable.
 */
package dalvinia.distjar;

import java.io.File;

import dalvinia.DalviNiaException;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.io.SimpleConfig;

public class DistJarDialogConfig extends SimpleConfig {
    /**
     * Defaults to the first of the four type names; any non-empty value passes checkValid(), which
     * does not compare it against the list.
     */
    public String jarTypeList=VNC_DEST_CLIENT;
    public String outputPath="";
    
    public String logoFile="";
    public String smallLogoFile="";
    
    public boolean guiMode=true; //Enable / Disable GUI for client
    public boolean allowUserConfigChange=false;
    
    public boolean clearPCName=false;
    
    public boolean includeUserCredentials=false;
    
    /**
     * The four type names from the constants below, each followed by a tab, including the last.
     */
    public static final String JARTYPELIST="VNC Dest Client\tFile Dest Client\tPort Forward Dest Client\tVNC/File Transfer Source Client\t";
    
	public static final String VNC_DEST_CLIENT="VNC Dest Client";
	public static final String FILE_DEST_CLIENT="File Dest Client";
	public static final String PORT_FORWARD_DEST_CLIENT="Port Forward Dest Client";
	
	public static final String VNC_FILE_TRANSFER_SRC_CLIENT="VNC/File Transfer Source Client";
    
    /**
     * Each ATTRS string is a display label, a tab, then a longer help text.
     */
    public static final String JARTYPELIST_ATTRS="Jar file\tThe jar package file that you wish to create";
    public static final String JARFILEPASSWORD_ATTRS="Jar file password\tThe password the user will need to enter in order to run the Jar file (at least 8 characters long)";
    public static final String OUTPUTPATH_ATTRS="Jar file directory\tThe path in which to create the Jar file (must be an existing directory)";
    public static final String LOGOFILE_ATTRS="Logo file\tThe image file for the startup splash screen";
    public static final String SMALLLOGOFILE_ATTRS="Window icon file\tThe top left hand corner icon image for all windows and dialogs";
    public static final String GUIMODE_ATTRS="GUI mode\tEnable/Disable GUI mode for the user.";
    public static final String ALLOWUSERCONFIGCHANGE_ATTRS="Allow user to change configuration\tAllow the user to change the configuration when they start the DalviNia client.";
    public static final String INCLUDEUSERCREDENTIALS_ATTRS="Do not require username/password\t!!! Not recommended as the user will not need to enter a username or password to connect to the DalviNia server.";
    public static final String CLEARPCNAME_ATTRS="Clear dest client PC Name\tClear the PC name so that it is not included in the jar file (use the name of the computer as the DalviNia name).";

    
    /**
     * Checks run in order and the first failure throws, so an empty path is reported before a
     * missing directory; a path naming a file rather than a directory fails isDirectory().
     */
    public void checkValid() throws DalviNiaException {    	
    	if( jarTypeList==null || jarTypeList.length()==0)
		{
			throw new DalviNiaException("No JAR file defined.");
		}
		if( outputPath==null || outputPath.length()==0)
		{
			throw new DalviNiaException("No JAR file directory defined.");
		}
		File f = new File(outputPath);
		if( !f.isDirectory() )
		{
			throw new DalviNiaException("The JAR file directory does not exist.");
		}
		if( !f.canWrite() )
		{
			throw new DalviNiaException("Unable to write to the JAR file directory.");
		}
    }
    
    public boolean isValid() {
    	boolean valid = false;
		try
		{
			checkValid();
			valid = true;
		}
		catch( DalviNiaException e )
		{
			// Shows the first failure's message in a dialog with no parent window and returns
			// false instead of throwing.
			Dialogs.showErrorDialog(null,"Warning",e.getLocalizedMessage());
		}
		return valid;
    }
}
