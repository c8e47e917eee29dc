package dalvinia.lib.gui;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import dalvinia.lib.io.SimpleConfigHelper;

/**
 * A class that extends JFrame to set the DalviNia application icon
 * for all JFrame derived windows
 */
public class VisitPCJFrame
	extends JFrame
{
	/**
	* construct frame without title
	*/
	public VisitPCJFrame()
	{
		init();
	}
	/**
	* constructs frame with title
	*
	* @param title frame title text
	*/
	public VisitPCJFrame(String title)
	{
	   super(title);
       init();
	}
	
	/**
	 * Sets the window icon with the same three-step fallback as VisitPCJDialog, then runs the
	 * splash show and hide.
	 */
	private void init()
	{
		String userDir = System.getProperty("user.dir");
		
        SimpleConfigHelper configHelper = 
        	new SimpleConfigHelper();
		
        // fallback icon file in the working directory
        File smallLogoFile = new File(userDir, "small_logo.png");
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
		// Every frame construction calls show and then hide, in that order.
		DalviNiaSplash.ShowDalviNiaSplash();
		DalviNiaSplash.HideDalviNiaSplash();	
	}   
}
