/*
 * Builds the source-side window with a local VNC tab, a remote tab, or both, and for the remote
 * tab keeps one management connection to the server while relaying local viewers to remote PCs.
 * handle() opens a listener on a free local port and then blocks in its accept loop. connectToPC()
 * records the chosen PC name and client type in shared fields, then starts a VNCStarter or a
 * file-transfer connection to that port, so each accepted socket is paired with a new server
 * connection for that PC. Button clicks run on a one-shot worker thread guarded by
 * actionInProgress, while two Swing timers send keep-alives and refresh the PC list. Window moves
 * and resizes update the config, which is saved on closing.
 */
package dalvinia.srcclient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.DalviNiaException;
import dalvinia.destclient.DestClientConfig;
import dalvinia.filetransfer.src.FileTransferFrame;
import dalvinia.filetransfer.src.FileTransferHandler;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.UI;
import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.server.Server;
import dalvinia.srcclient.gui.DestClientsPanel;
import dalvinia.vncdirect.ClientListPanel;

/**
 * One instance is the listener for every event kind it implements and also the Runnable of the
 * button worker thread.
 */
public class VNCSrcClientHandler implements ContainerListener, ActionListener, MouseListener, Runnable, FocusListener, WindowListener, ComponentListener
{
private VisitPCJFrame srcFrame;
private JTabbedPane tabbedPane;
/**
 * Status and error output, shared with the SSL handlers and VNCStarter; handle() directs it to the
 * remote panel's status bar.
 */
private UserOutput uo = new UserOutput();
private VNCSrcClientConfig vncSrcClientConfig;
private SSLConnectionHandler mgmtSSLConnectionHandler = null;
private DestClientsPanel destClientsPanel;
/**
 * Written on the event thread by actionPerformed and read by the worker thread in run(), so it is
 * volatile.
 */
private volatile Object actionEventSource;
/**
 * True from the moment a worker starts until run() or a double-click finishes; clicks arriving
 * meanwhile are dropped.
 */
private volatile boolean actionInProgress;
private volatile boolean localServerRunning;
private int localListenPort;
/**
 * Relay handlers for open sessions, shared with every SSLConnectionHandler created here and closed
 * in handle()'s finally block.
 */
private Vector<SrcConnectionHandler> srcConnectionHandlers = new Vector<SrcConnectionHandler>();
/**
 * Set by connectToPC() and read by the accept loop when the next local socket arrives, which ties
 * that socket to this PC.
 */
private volatile String pcNameToConnectTo;
private Timer keepAliveTimer;
/**
 * Chosen in connectToPC() alongside pcNameToConnectTo and passed to the per-session server
 * connection.
 */
private DestClientConfig.DEST_CLIENT_TYPES requiredDestClientType;
/**
 * Screen position of the last mouse press, used by VNCStarter to place its options dialog.
 */
private int mouseXPos;
private int mouseYPos;
private boolean showLocalVNCPanel;
private boolean showRemoteVNCPanel;
/**
 * Starts ticking in the constructor, before handle() has opened the management connection.
 */
private Timer refreshTimer;

public VNCSrcClientHandler(VNCSrcClientConfig vncSrcClientConfig, boolean expertMode, boolean showLocalVNCPanel, boolean showRemoteVNCPanel)
{
	this.uo.setExpertMode(expertMode);
	this.vncSrcClientConfig = vncSrcClientConfig;
	this.showLocalVNCPanel = showLocalVNCPanel;
	this.showRemoteVNCPanel = showRemoteVNCPanel;

	// At least one tab is needed; otherwise the user is told and the program exits at once.
	if (!this.showLocalVNCPanel && !this.showRemoteVNCPanel)
	{
		JOptionPane.showMessageDialog(null, "A local and/or remote panel must be selected on the command line.", "Command line error", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}

	refreshTimer = new Timer(DalviNiaConstants.VNC_SRC_CLIENT_AUTO_REFRESH_RATE_MS, this);
	refreshTimer.setRepeats(true);
	refreshTimer.start();
}

/**
 * Builds and shows the window, then, when the remote tab is shown, connects to the server and
 * serves local connections in the accept loop; returns true only if the management connection came
 * up. With only the local tab it returns false right after the window is shown, and the finally
 * block stops both timers.
 */
public boolean handle()
  {
  boolean connected = false;

  try
    {
    srcFrame = new VisitPCJFrame("DalviNia (V5.11)");
    srcFrame.addWindowListener(this);
    srcFrame.addComponentListener(this);
    srcFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    tabbedPane = new JTabbedPane();
    tabbedPane.addFocusListener(this);

    URL controllerURL = getClass().getResource("/dalvinia/images/controller.png");
    ImageIcon controllerIcon = new ImageIcon(controllerURL);

    URL controllerPlusURL = getClass().getResource("/dalvinia/images/controller_add.png");
    ImageIcon controllerPlusImageIcon = new ImageIcon(controllerPlusURL);

    destClientsPanel = new DestClientsPanel();
    uo.setUserOutputObject(destClientsPanel.getStatusBar());
    tabbedPane.addContainerListener(this);
    destClientsPanel.setActionsEnabled(false);
    destClientsPanel.getAutoConnectField().setSelected(vncSrcClientConfig.autoConnect);

    ClientListPanel localConnectPanel = new ClientListPanel(vncSrcClientConfig.autoConnect, srcFrame, tabbedPane, vncSrcClientConfig);

    if (showLocalVNCPanel)
    {
      tabbedPane.addTab("", controllerIcon, localConnectPanel, "Local VNC clients");
    }

    if (showRemoteVNCPanel)
    {
      tabbedPane.addTab("", controllerPlusImageIcon, destClientsPanel, "Remote VNC clients/file transfers");
  		// With both tabs present, the remote one is the tab shown first.
  		tabbedPane.setSelectedComponent(destClientsPanel);
    }

    srcFrame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
	srcFrame.setSize(new Dimension(vncSrcClientConfig.guiWidth, vncSrcClientConfig.guiHeight));

    // A negative saved coordinate means no position was stored, so the frame is centred instead.
    if (vncSrcClientConfig.guiXPos >= 0 && vncSrcClientConfig.guiYPos >= 0)
    {
	    srcFrame.setLocation(vncSrcClientConfig.guiXPos, vncSrcClientConfig.guiYPos);
    }
    else
    {
	    UI.CenterOnScreen(srcFrame);
    }
    
	srcFrame.setVisible(true);

	if (showRemoteVNCPanel)
	{
	    // Forward SrcClient on a localhost port
	    //
	    localServerRunning = true;
	    // The port is picked first and bound on the next line; a failure to bind reaches the outer
	    // catch, which removes the remote tab.
	    localListenPort = VNCSrcClient.GetFreeTCPPort();
	    ServerSocket server = new ServerSocket(localListenPort);

	    // Management connection to the server
	    mgmtSSLConnectionHandler = new SSLConnectionHandler(uo, vncSrcClientConfig, srcConnectionHandlers);
	    mgmtSSLConnectionHandler.setDestClientsPanel(destClientsPanel);
	    destClientsPanel.registerGUIHandler(this);
	    // A failure here also reaches the outer catch and leaves connected false.
	    mgmtSSLConnectionHandler.connectToServer(false, DestClientConfig.DEST_CLIENT_TYPES.VNC);
    
		uo.info("Connected to " + vncSrcClientConfig.serverName + ":" + vncSrcClientConfig.serverPort);
		connected = true;
		// Keep-alives start only once the connection exists, and actionPerformed treats a non-null
		// keepAliveTimer as the sign that it does.
		keepAliveTimer = new Timer(Server.KEEPALIVE_MESSAGE_MILLIS, this);
		keepAliveTimer.setRepeats(true);
		keepAliveTimer.start();
		// Buttons stay disabled until here because refresh and connect both need
		// mgmtSSLConnectionHandler.
		destClientsPanel.setActionsEnabled(true);
	    localServerRunning = true;
    
	    uo.info("Waiting for a connection on TCP port " + localListenPort);
    
	    // Each pass waits for one local viewer or file-transfer connection and hands it to its own
	    // relay thread, freeing the loop for the next one.
	    while (localServerRunning)
	    {
	      Socket socket = null;
	      try
	      {
	        socket = server.accept();
	        uo.info("Client connected to local TCP port " + localListenPort);
	        // The name is read at accept time, so the PC that connectToPC() chose last is the one
	        // this socket reaches.
	        vncSrcClientConfig.pcName = pcNameToConnectTo;
	  
	        if (vncSrcClientConfig.pcName == null)
	        {
	          // With no PC chosen yet, the throw sends control to the catch below, which closes
	          // the socket and goes back to waiting.
	          throw new IOException("No PC was selected to connect to");
	        }

		    uo.info("Waiting for a connection on 127.0.0.1:" + localListenPort);
		    // Each session gets its own server connection, sharing the handler list with the
		    // management connection.
		    SSLConnectionHandler clientSSLConnectionHandler = new SSLConnectionHandler(uo, vncSrcClientConfig, srcConnectionHandlers);
		    clientSSLConnectionHandler.connectToServer(true, requiredDestClientType);
		    uo.info("Connected from local TCP port " + localListenPort + " to " + Server.PROGRAM_NAME + " server (" + vncSrcClientConfig.serverName + ":" + vncSrcClientConfig.serverPort + ")");
		    
		    if (vncSrcClientConfig.destAddress == null || vncSrcClientConfig.destAddress.length() == 0)
		    {
		    	vncSrcClientConfig.destAddress = "127.0.0.1";
		    }
		    
	        // The server connection serves this session only, so it ends with the session.
	        SrcConnectionHandler connectionHandler = new SrcConnectionHandler(uo, socket, vncSrcClientConfig, clientSSLConnectionHandler)
	        {
	          public void run()
	          {
	            super.run();
	            clientSSLConnectionHandler.stopHandlerThread();
	            // Removing itself keeps srcConnectionHandlers limited to sessions still running.
	            clientSSLConnectionHandler.removeSrcConnectionHandler(this);
	          }
	        };
	        // Registered before start() so that a session ending at once removes an entry that is
	        // already in the list.
	        clientSSLConnectionHandler.addSrcConnectionHandler(connectionHandler);
	        connectionHandler.start();
	      }
	      catch (IOException e)
	      {
	        uo.error(e);
	        // The viewer waiting on the accepted socket learns that its session failed.
	        try { if (socket != null) socket.close(); } catch (IOException e1) {}
	      }
    	}
	}
	}
catch (Exception e)
  {
  // Any setup or connection failure lands here: if the remote tab is the only tab the window is
  // hidden, otherwise just that tab is removed and the local tab stays usable.
  e.printStackTrace();
  uo.error(e);
  Dialogs.showErrorDialog(srcFrame, "Error", e.getLocalizedMessage());

  if (tabbedPane.getTabCount() == 1)
     {
     srcFrame.setVisible(false);
     }
  else
     {
     tabbedPane.remove(destClientsPanel);
     }
  }
finally
  {
  // A failed start turns auto-connect off and saves it, so the next start does not try the
  // connection again automatically.
  if (!connected && vncSrcClientConfig.autoConnect)
    {
    vncSrcClientConfig.autoConnect = false;

    try
      {
      VNCSrcClient.SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
      }
    catch (Exception e)
      {
      uo.error(e);
      }
    }

  // Both timers are stopped so no further keep-alive or refresh ticks use the handlers torn down
  // below.
  if (keepAliveTimer != null)
    {
    if (keepAliveTimer.isRunning())
       {
       keepAliveTimer.stop();
       }
    keepAliveTimer = null;
    }
    
	if (refreshTimer != null)
	{
	  if (refreshTimer.isRunning())
	  {
	     refreshTimer.stop();
	  }
	  
	  refreshTimer = null;
	}

  // Closing each relay socket ends its session; the list itself is not emptied here.
  for (SrcConnectionHandler srcConnectionHandler : srcConnectionHandlers)
    {
    srcConnectionHandler.closeSocket();
    srcConnectionHandler = null;
    }

  if (mgmtSSLConnectionHandler != null)
    {
    mgmtSSLConnectionHandler.stopHandlingConnection();
    mgmtSSLConnectionHandler = null;
    }
  }

return(connected);
}

//-- Runnable one-shot thread --------------------------------------------------------
/**
 * One-shot thread for servicing mouse and button click events
 */
public void run()
 {
 try
   {
   // Actions stay disabled while the worker runs; re-enabling them and clearing actionInProgress
   // after the try lets the next click start a new worker, even after an error.
   destClientsPanel.setActionsEnabled(false);

   if (actionEventSource == destClientsPanel.getRefreshButton())

      {
      refreshPCList();
      }

   // Connect refreshes before connecting, and connectToPC() refreshes again once it is done.
   if (actionEventSource == destClientsPanel.getConnectButton())
      {
      refreshPCList();
      connectToPC();
      }

   // Toggling the auto-connect box saves the config at once, so the choice persists without
   // closing the window.
   if (actionEventSource == destClientsPanel.getAutoConnectField())
      {
      try
        {
        vncSrcClientConfig.autoConnect = destClientsPanel.getAutoConnectField().isSelected();
        VNCSrcClient.SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
        }
      catch (Exception e)
        {
        uo.error(e);
        }
      }
   }
 catch (Exception e)
   {
   uo.error(e);
   Dialogs.showErrorDialog(null, "Error", e.getLocalizedMessage());
   }

 destClientsPanel.setActionsEnabled(true);
 actionInProgress = false;
 }

//------------------------------------------------------------------------
public void refreshPCList() throws ClassNotFoundException, DalviNiaException, IOException
  {
  // Resending the greeting is how the list is refreshed; it needs the management connection, so it
  // fails before handle() has set one up.
  mgmtSSLConnectionHandler.sendServerGreeting();
  uo.info("Refresh complete");
}

//------------------------------------------------------------------------
public void connectToPC() throws Exception
  {
  // A negative row means nothing is selected.
  int row = destClientsPanel.getSelectedPC();

  // Port-forwarding rows are turned away before the row is even checked.
  if (destClientsPanel.getSelectedPCTypeDescription().equals(DestClientsPanel.PORT_FWD_DESCRIPTION))
    {
  	Dialogs.showErrorDialog(srcFrame, "Warning", "Cannot connect to port forwarding client.");
  	return;
    }

  // With no row chosen the user is warned, and the list is still refreshed at the end.
  if (row < 0)
    {
    Dialogs.showErrorDialog(null, "Warning", "Please select a PC to connect to.");
    }
  else
    {
    // Must be set before the viewer or file transfer reaches the local port, because the accept
    // loop in handle() reads it then.
    pcNameToConnectTo = destClientsPanel.getPCName(row);
    
    // An empty name returns without refreshing.
    if (pcNameToConnectTo == null || pcNameToConnectTo.length() == 0)
    {
    	return;
    }
    
    String pcTypeDescription = destClientsPanel.getPCTypeDescription(row);

    // Check if a FileTransfer client is being requested otherwise use a VNC-based client
    //
    if (pcTypeDescription.equals(DestClientsPanel.FILE_XFER_DESCRIPTION))
      {
      requiredDestClientType = DestClientConfig.DEST_CLIENT_TYPES.FILE_TRANSFER;
      destClientsPanel.getStatusBar().info("Connecting to " + pcNameToConnectTo + ", please wait...");
      // The transfer window is shown first; the connect runs on its own thread so this method
      // returns without waiting for the server.
      final FileTransferFrame fileTransferFrame = new FileTransferFrame();
      final FileTransferHandler fileTransferHandler = new FileTransferHandler();
      fileTransferFrame.setFileTransferHandler(fileTransferHandler);
      UI.CenterOnScreen(fileTransferFrame);
      fileTransferFrame.setTitle(pcNameToConnectTo);
    	fileTransferFrame.setVisible(true);

    	class FileTransferConnector extends Thread
    	{
    		FileTransferHandler fileTransferHandler;

    		public FileTransferConnector(FileTransferHandler fileTransferHandler)
    		{
    			this.fileTransferHandler = fileTransferHandler;
    		}

    		public void run()
    		{
    			try
    			{
    				// Goes through the local listener, so the accept loop pairs it with a
    				// FILE_TRANSFER server connection for this PC.
    				fileTransferHandler.connect("127.0.0.1", localListenPort, pcNameToConnectTo);
    			}
    			catch (Exception e)
    			{
    				uo.error(e);
    			}
    		}
    	}

		FileTransferConnector fileTransferConnector = new FileTransferConnector(fileTransferHandler);
		fileTransferConnector.start();
      }
    else // Default to VNC type client
      {
      requiredDestClientType = DestClientConfig.DEST_CLIENT_TYPES.VNC;
      uo.info("Connecting to " + pcNameToConnectTo + ", please wait..."); 
      // VNCStarter points its viewer at the same local port; the last mouse position places its
      // options dialog, which appears only when auto-connect is off.
      VNCStarter vncStarter = new VNCStarter(pcNameToConnectTo, "127.0.0.1", localListenPort, srcFrame, tabbedPane, uo, mouseXPos, mouseYPos, vncSrcClientConfig.autoConnect, null);
      vncStarter.start();
      }
    }
    
    refreshPCList();
}
//-- ContainerListener ---------------------------------------------------------------------------

/**
 * Triggered when a tab is added
 */
public void componentAdded(ContainerEvent e)
 {

 }

/**
 * Triggered when a tab is removed.
 */
public void componentRemoved(ContainerEvent e)
 {

 // When a tab closes, such as a VNC tab removed by VNCStarter.disconnected(), the list is
 // refreshed after half a second; the wait blocks the thread that removed the tab, and refresh
 // errors are ignored.
 if (e.getSource() == tabbedPane)
   {
   try
     {
     Thread.sleep(500);
     refreshPCList();
     }
   catch (Exception e1)
     {

     }
   }
}

//-- MouseListener ---------------------------------------------------------------------------

public void mouseClicked(MouseEvent e)
{
	// A double-click connects directly on the event thread rather than on a worker, and clears
	// actionInProgress afterwards.
	if (e.getClickCount() == 2)
	{
		try
		{
			destClientsPanel.setActionsEnabled(false);
			connectToPC();
		}
		catch (Exception ex)
		{
			uo.error(ex);
			Dialogs.showErrorDialog(null, "Error", ex.getLocalizedMessage());
		}

		destClientsPanel.setActionsEnabled(true);
		actionInProgress = false;
	}
}

public void mouseEntered(MouseEvent e)
{

}

public void mouseExited(MouseEvent e)
{

}

public void mousePressed(MouseEvent e)
{
	// Recorded on every press so a later connect can open the options dialog where the user
	// clicked.
	mouseXPos = e.getXOnScreen();
	mouseYPos = e.getYOnScreen();
}

public void mouseReleased(MouseEvent e)
{

}

//-- ActionListener ------------------------------------------------------------------------

/**
 * Called when actions performed on the GUI.
 */
public void actionPerformed(ActionEvent e)
 {
 // Timer ticks and button events share this method; run() reads the source of the event that
 // started it from this volatile field, which a later tick does not change.
 Object source = e.getSource();

 // Handle timer event
 //
 if (source == keepAliveTimer)
   {
   try
     {
     // Send failures are ignored; the timer keeps ticking.
     mgmtSSLConnectionHandler.send(new KeepAliveMessage());
     }
   catch (IOException e1)
     {

     }

   // restart() resets the countdown, so the next keep-alive comes a full period after this one.
   keepAliveTimer.restart();
   }
   
	// Handle timer event
	//
	if (source == refreshTimer)
	{
	  try
	  {
		  // Before handle() connects, refreshPCList() fails here and the empty catch absorbs it.
		  destClientsPanel.setActionsEnabled(false);
		  destClientsPanel.validate();
		  refreshPCList();
	  }
	  catch (Exception e1)
	  {

	  }
	  finally
	  {
		 // not while an action runs, nor before the management connection (and its keep-alive) is up
		 destClientsPanel.setActionsEnabled(!actionInProgress && keepAliveTimer != null);
	  }
	  
	  refreshTimer.restart();
	}
   else
   if (!actionInProgress)
     {
     actionInProgress = true;
     actionEventSource = source;
     Thread t = new Thread(this);
     t.start();
     }

}

//-- FocusListener ------------------------------------------------------------------------

/**
 * Triggered on selecting a parent tab pane
 */
@Override
public void focusGained(FocusEvent e)
  {
  // Looks for a selected panel with two children whose second is a scroll pane holding a panel
  // with exactly one child, and gives that child the focus so keyboard input reaches it; any other
  // layout is left alone.
  if (tabbedPane.getSelectedComponent() instanceof JPanel)
    {
	JPanel jPanel = (JPanel)tabbedPane.getSelectedComponent();
	    
	if (jPanel.getComponentCount() == 2)
	  {
	  Component c = jPanel.getComponent(1);

	  if (c instanceof JScrollPane)
		{
		JViewport vp = ((JScrollPane)c).getViewport();

	    if (vp.getComponentCount() == 1 && vp.getComponent(0) instanceof JPanel)
			{
			JPanel jp = (JPanel)vp.getComponent(0);
			if (jp.getComponentCount() == 1)
			  {
			  jp.getComponent(0).requestFocus();
			  }
			}
		}
	  }
	}
  }

/**
 * Triggered on deselecting a parent tab pane
 */
@Override
public void focusLost(FocusEvent e)
  {

  }

/**
 * True once any tab has a non-empty title; the tabs added here and in VNCStarter all start with an
 * empty title.
 */
private boolean hasDesktops()
{
	boolean hasDesktops = false;

	for (int tabIndex=0; tabIndex<tabbedPane.getTabCount(); tabIndex++)
	{
		if (tabbedPane.getTitleAt(tabIndex).length() > 0)
		{
			hasDesktops = true;
		}
	}

	return(hasDesktops);
}

private void updateSavedWindowSizeAndPosition()
{
	// Size and position are remembered only while no tab has a title.
	if (!hasDesktops())
	{
		vncSrcClientConfig.guiHeight = srcFrame.getHeight();
		vncSrcClientConfig.guiWidth = srcFrame.getWidth();
		vncSrcClientConfig.guiXPos = srcFrame.getX();
		vncSrcClientConfig.guiYPos = srcFrame.getY();
	}

	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

	// A frame whose corner lies more than 20 pixels past the screen's right or bottom limit is
	// reset to 500x450 at the origin; on a 1920x1080 screen an x of 1901 or a y of 1061 triggers
	// it, whether or not desktops are shown.
	if (srcFrame.getX() > (dim.width-20) || srcFrame.getY() > (dim.height-20))
	{
		vncSrcClientConfig.guiXPos = 0;
		vncSrcClientConfig.guiYPos = 0;
		vncSrcClientConfig.guiWidth = 500;
		vncSrcClientConfig.guiHeight = 450;
	}	
}

@Override
public void windowActivated(WindowEvent arg0)
{
	
}

@Override
public void windowClosed(WindowEvent arg0)
{
	
}

@Override
public void windowClosing(WindowEvent arg0)
{
	try
	{
		// Saves the remembered geometry and settings before the frame's EXIT_ON_CLOSE ends the
		// program.
		VNCSrcClient.SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
	}
	catch (Exception e)
	{
		// Ignore exception
	}
}

@Override
public void windowDeactivated(WindowEvent arg0)
{
	
}

@Override
public void windowDeiconified(WindowEvent arg0)
{
	
}

@Override
public void windowIconified(WindowEvent arg0)
{
	
}

@Override
public void windowOpened(WindowEvent arg0)
{
	
}

@Override
public void componentHidden(ComponentEvent arg0)
{
	
}

@Override
public void componentMoved(ComponentEvent arg0)
{
	// Each move or resize only updates the config in memory; it reaches disk on closing, on
	// toggling auto-connect, or when a failed start resets auto-connect.
	updateSavedWindowSizeAndPosition();	
}

@Override
public void componentResized(ComponentEvent arg0)
{
	updateSavedWindowSizeAndPosition();
}

@Override
public void componentShown(ComponentEvent arg0)
{
}

}
