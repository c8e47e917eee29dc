/*
 * Opens one VNC session in a new tab on its own thread: it loads the saved settings for the PC,
 * turns them into viewer parameters, optionally lets the user adjust them in the options dialog,
 * and then starts the viewer inside a panel added to the shared tabbed pane. As the viewer's
 * connect listener it saves the settings in use once a connection succeeds, and on disconnect it
 * removes its tab.
 */
package dalvinia.srcclient;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import dalvinia.UserOutput;
import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.mtightvnc.OptionsDialog;
import dalvinia.mtightvnc.OptionsPanel;
import dalvinia.mtightvnc.VncViewer;
import dalvinia.mtightvnc.VncViewerListener;
import dalvinia.srcclient.gui.VNCConnectConfig;

public class VNCStarter extends Thread implements VncViewerListener
{
private String pcName;
private String host;
private int port;
private VisitPCJFrame srcFrame;
private VNCConnectConfig vncConnectConfig;
private UserOutput uo;
private JTabbedPane tabbedPane;
private int mouseXPos;
private int mouseYPos;
private String configFileName;
private JPanel vncPanel;
private boolean autoConnect;
private String[] optionArgs;
private VncViewerListener vncViewerListener;

//--------------------------------------------------------------------------------------------------------------------------------------

public VNCStarter(String pcName, String host, int port, VisitPCJFrame srcFrame, JTabbedPane tabbedPane, UserOutput uo, int mouseXPos, int mouseYPos, boolean autoConnect, VncViewerListener vncViewerListener)
{
this.pcName   = pcName;
this.host     = host;
this.port     = port;
this.srcFrame = srcFrame;
this.tabbedPane = tabbedPane;
this.uo = uo;
this.mouseXPos = mouseXPos;
this.mouseYPos = mouseYPos;
this.autoConnect = autoConnect;
this.vncViewerListener = vncViewerListener;
}


public void run()
{
URL image = getClass().getResource("/dalvinia/images/computer.png");
ImageIcon imageIcon = new ImageIcon(image);

// One file per PC, for example "dalvinia.srcclient.VNCStarter.office.cfg" for the PC name "office".
configFileName = this.getClass().getName() + "." + pcName + ".cfg";

vncConnectConfig = new VNCConnectConfig();
    
try
	  {
	  // A missing or unreadable file leaves the defaults of a fresh VNCConnectConfig in place.
	  VNCSrcClient.LoadConfig(configFileName, vncConnectConfig);
	  uo.info("Loaded VNC configuration from " + VNCSrcClient.GetConfigFile(configFileName));
	  }
	catch (Exception e)
	  {
	  uo.info(SimpleConfig.GetConfigFile(configFileName, true) + " configuration file not found, using defaults");
	  }

// Three fixed name/value pairs plus ten option pairs: 6 + 2 × 10 = 26 slots.
String[] args = new String[26];

args[0]  = "HOST";
args[1]  = host;
args[2]  = "PORT";
args[3]  = port + "";
args[4]  = "PASSWORD";
args[5]  = vncConnectConfig.vncPassword;

int argsIndex = 6;

// The order here must match OptionsPanel.ParameterNames, which supplies the name for each index,
// and the order of optionValues read back in connected().
optionArgs = new String[10];

optionArgs[0]  = vncConnectConfig.encoding;
optionArgs[1]  = vncConnectConfig.compression;
optionArgs[2]  = vncConnectConfig.jpegImageQuality;
optionArgs[3]  = vncConnectConfig.cursorShapeUpdates;
optionArgs[4]  = vncConnectConfig.useCopyRect;
optionArgs[5]  = vncConnectConfig.restrictedColors;
optionArgs[6]  = vncConnectConfig.mouseButtons2And3;
optionArgs[7]  = vncConnectConfig.viewOnly;
optionArgs[8]  = vncConnectConfig.scaleRemoteCursor;
optionArgs[9]  = vncConnectConfig.shareDesktop;

for (int optionArgsIndex=0; optionArgsIndex<optionArgs.length; optionArgsIndex++)
	{
	args[argsIndex] = OptionsPanel.ParameterNames[optionArgsIndex];
	argsIndex++;
	args[argsIndex] = optionArgs[optionArgsIndex];
	argsIndex++;
	}

vncPanel = new JPanel(new BorderLayout());

VncViewer vncViewer = new VncViewer(args);
vncViewer.setVncPanel(vncPanel);
vncViewer.addStatusListener(uo);
vncViewer.addConnectListener(this);

// The optional extra listener is told about connects as well.
if (vncViewerListener != null)
	{
	vncViewer.addConnectListener(vncViewerListener);
	}

// The viewer also receives the main window's events.
srcFrame.addWindowListener(vncViewer);

// Without auto-connect the user sees the options dialog at the last mouse position; cancelling
// returns before any tab is added, so there is nothing to remove.
if (!autoConnect)
	{
	OptionsDialog optionsDialog = vncViewer.getOptionsDialog();
			
	optionsDialog.setLocation(mouseXPos, mouseYPos);
	optionsDialog.setVisible(true);
  	
	if (!optionsDialog.isOkSelected())
		{
		vncPanel = null;
		vncViewer = null;
		return;
		}
	}


// The tab is added and selected before init() and start(), so the viewer draws into a panel that
// is already shown.
tabbedPane.addTab("", imageIcon, vncPanel, "");
tabbedPane.setSelectedComponent(vncPanel);
			
vncViewer.enableFrameResize(true);
vncViewer.init();
vncViewer.start();
}


//--------------------------------------------------------------------------------------------------------------------------------------

@Override
public void connected(String host, int port, String desktopName, String password, String[] optionValues)
{
	try
	{
		// A new local row has no name yet; it takes the desktop's name, and so do its settings.
		if (pcName.length() == 0) configFileName = this.getClass().getName() + "." + desktopName + ".cfg";
		// The values the viewer actually connected with replace the loaded ones, so the next
		// session for this PC starts from them.
		vncConnectConfig.vncPassword = password;

		vncConnectConfig.encoding           = optionValues[0];
		vncConnectConfig.compression        = optionValues[1];
		vncConnectConfig.jpegImageQuality   = optionValues[2];
		vncConnectConfig.cursorShapeUpdates = optionValues[3];
		vncConnectConfig.useCopyRect        = optionValues[4];
		vncConnectConfig.restrictedColors   = optionValues[5];
		vncConnectConfig.mouseButtons2And3  = optionValues[6];
		vncConnectConfig.viewOnly           = optionValues[7];
		vncConnectConfig.scaleRemoteCursor  = optionValues[8];
		vncConnectConfig.shareDesktop       = optionValues[9];

		VNCSrcClient.SaveConfig(configFileName, vncConnectConfig);		
		uo.info("Saved VNC configuration int " + VNCSrcClient.GetConfigFile(configFileName));
	}
	catch (Exception e)
	{
		e.printStackTrace();
		uo.info("Failed to save VNC configuration to " + SimpleConfig.GetConfigFile(configFileName, true));
	}	
}

//--------------------------------------------------------------------------------------------------------------------------------------

@Override
public void disconnected()
{
	// Removing the tab also fires the tabbed pane's container listeners; VNCSrcClientHandler
	// refreshes the PC list on that event.
	tabbedPane.remove(vncPanel);	
}
}
