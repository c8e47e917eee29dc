/*
 * Window that shows local and remote directory listings side by side, with a status line beneath
 * that can be swapped for a transfer progress panel. setFileTransferHandler gives the same handler
 * to both path panels and hands this frame to the handler. The handler then pushes directory
 * details, progress and status messages back through the setters. While a transfer runs,
 * setEnabled(false) locks both panels and keeps the window from closing.
 */
package dalvinia.filetransfer.src;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JSplitPane;

import dalvinia.filetransfer.messages.DirDetailsObject;
import dalvinia.lib.gui.StatusBar;
import dalvinia.lib.gui.UI;
import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.srcclient.VNCSrcClient;

public class FileTransferFrame extends VisitPCJFrame {

   /**
    * Set to the JVM's working directory each time a frame is constructed; being static, it is
    * shared by every frame.
    */
   public static String InstallationDir;
   private PathPanel localDirPanel;
   private PathPanel remoteDirPanel;
   private javax.swing.JSplitPane jSplitPane;
   private FileTransferPanel fileTransferPanel;
   private StatusBar statusBar = new StatusBar();
   
   public FileTransferFrame() {
      super();
      InstallationDir = System.getProperty("user.dir");
      localDirPanel = new PathPanel("Local", true);
      remoteDirPanel = new PathPanel("Remote", false);
      setLayout(new BorderLayout());
      jSplitPane       = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, localDirPanel, remoteDirPanel);
      jSplitPane.setDividerLocation(0.5);
      jSplitPane.setOneTouchExpandable(true);
      add(jSplitPane, BorderLayout.CENTER);
      add(statusBar, BorderLayout.SOUTH);
		URL url = getClass().getResource("/dalvinia/filetransfer/images/computer.png");
		ImageIcon imageIcon = new ImageIcon(url);
      setIconImage(imageIcon.getImage());      
      // Created here but not shown; showFileTransferPanel(true) puts it in the south slot in place
      // of the status bar.
      fileTransferPanel = new  FileTransferPanel();   
     pack();
     // Height is the screen height less 80, cut to 700 when that exceeds 800: a 1080-pixel screen
     // gives 700 and a 768-pixel one gives 688, while the width keeps what pack chose.
     Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
     dim.height -= 80;
     if (dim.height > 800)
    	 dim.height = 700;
     dim.width = getWidth();
     setSize(dim);
      UI.CenterOnScreen(this);
   }  
   
   public void setLocalRemoteSplit_50_50() {
	   // Centres the divider in pixels, less half the divider's own width: a 801-pixel pane with a
	   // 10-pixel divider puts it at 400 - 5 = 395.
	   int pixels =   jSplitPane.getWidth() / 2;
	   pixels -= jSplitPane.getDividerSize()/2;
	   jSplitPane.setDividerLocation(pixels);
   }
   
   public void setFileTransferHandler(FileTransferHandler fileTransferHandler) {
      fileTransferHandler.setFileTransferFrame(this);
      localDirPanel.setFileTransferHandler(fileTransferHandler);
      remoteDirPanel.setFileTransferHandler(fileTransferHandler);
   }
   
	public void setLocalDirDetails(DirDetailsObject dirDetails) {
		localDirPanel.setDirDetails(dirDetails);
	}
	
    public void setRemoteDirDetails(DirDetailsObject dirDetails) {
    	remoteDirPanel.setDirDetails(dirDetails);
	}
   
    public String [] getSelectedLocalFiles() {
    	return localDirPanel.getSelectedFiles();
    }

    public String [] getSelectedRemoteFiles() {
    	return remoteDirPanel.getSelectedFiles();
    }
    
   /**
    * Besides the two panels, the close behaviour follows the flag, so the window cannot be closed
    * while it is disabled.
    */
   public void setEnabled(boolean enabled) {
      localDirPanel.setEnabled(enabled);
      remoteDirPanel.setEnabled(enabled);
      if (enabled)
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      else
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
   }

   public void showFileTransferPanel(boolean show) {
      // Both candidates are removed first, so the south slot holds exactly one of them whatever
      // was shown before.
      getContentPane().remove(statusBar);
      getContentPane().remove(fileTransferPanel);
      repaint();
      if (show)
         getContentPane().add(fileTransferPanel, BorderLayout.SOUTH);
      else
          getContentPane().add(statusBar, BorderLayout.SOUTH);      
      // Lays the new component out on the event thread; the transfer threads call this
      getRootPane().revalidate();
   }
   
   public void setFileTransferProgress(String filename, int currentByteCount) {
      fileTransferPanel.setCurrentFilename(filename);
      fileTransferPanel.setCurrentByteCount(currentByteCount);
   }
   
   public void setTotalFileTransferByteCount(int totalByteCount) {
      fileTransferPanel.setTotalByteCount(totalByteCount);
      
   }
   
   /**
    * Disposes the window, then tears down both path panels and drops the references, so the
    * setters that forward to the panels throw NullPointerException afterwards.
    */
   public void finalize() {
	   super.dispose(); 
	   localDirPanel.finalize();
	   localDirPanel = null;
	   remoteDirPanel.finalize();
	   remoteDirPanel  = null;
	   jSplitPane = null;
	   fileTransferPanel = null;
   }
   
   public void setStatusMessage(String line) {
	   statusBar.println(line);
   }
   
   /**
    * Standalone start: opens a frame that exits the JVM on close, attaches a new handler and
    * connects to the local machine, reporting progress and any failure in the status bar.
    */
   public static void main(String args[]) {
      String address = "127.0.0.1";
      int port = 19237;
      // Without a VNCSrcClient the settings are encrypted with its default key
      VNCSrcClient.SetEncryptKey(VNCSrcClient.GetDefaultEncryptKey());
	   
      FileTransferFrame fileTransferFrame = new FileTransferFrame();
      fileTransferFrame.setDefaultCloseOperation(EXIT_ON_CLOSE);
      FileTransferHandler fileTransferHandler = new FileTransferHandler();
      fileTransferFrame.setFileTransferHandler(fileTransferHandler);
      UI.CenterOnScreen(fileTransferFrame);
      fileTransferFrame.setVisible(true);
      try {
    	  fileTransferFrame.setStatusMessage("Connecting to "+address+":"+port);
    	  fileTransferHandler.connect(address, port, "aPCName");
      } catch(Exception e) {
    	  if (e != null)
    	  fileTransferFrame.setStatusMessage(e.getLocalizedMessage());
      }
   }
}
