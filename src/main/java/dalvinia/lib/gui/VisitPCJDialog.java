package dalvinia.lib.gui;

import java.awt.Frame;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import dalvinia.lib.io.SimpleConfigHelper;

/**
 * A class that extends JDialog to set the DalviNia application icon for
 * all JDialog derived windows
 */
public class VisitPCJDialog
	extends JDialog
{

	/**
	* Constructs modeless dialog without title.
	*/
	public VisitPCJDialog()
	{
		setDialogIcon();
	}
	
	/**
	* Constructs JDialog that is parent by frame with title name.
    *
    * @param frame - the Frame parent
    * @param name  - the window title
    * @param modal - true for a modal dialog
	*/
	public VisitPCJDialog(Frame frame, String name, boolean modal)
	{
		super(frame, name, modal);
		setDialogIcon();
	}
	
	/**
	 * Icon lookup order: the configured small logo, then small_logo.png in the working directory,
	 * then the bundled computer.png resource. The first one found is used.
	 */
	private void setDialogIcon()
	{
		String userDir = System.getProperty("user.dir");
        
        SimpleConfigHelper configHelper = 
        	new SimpleConfigHelper();
		
        // fallback icon file in the working directory
        File smallLogoFile = new File(userDir, "small_logo.png");
        // A null icon means the configuration gave none, so the working directory file is tried
        // next.
        ImageIcon icon = configHelper.getSmallLogoImageIcon();
		if (icon != null) {
			setIconImage(icon.getImage());
		}else if (smallLogoFile.isFile()) {
			ImageIcon imageIcon = new ImageIcon(smallLogoFile.getAbsolutePath());
			setIconImage(imageIcon.getImage());
		} else { // smalLogoFile not found
			URL iconURL = 
				getClass().getResource("/dalvinia/filetransfer/images/computer.png");
			ImageIcon imageIcon = new ImageIcon(iconURL);
			setIconImage(imageIcon.getImage());
		}
	}
}
