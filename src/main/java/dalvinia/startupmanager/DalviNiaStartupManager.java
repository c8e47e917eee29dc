/*
 * Entry point that builds one ServiceConfiguration for each DalviNia program and hands the list,
 * with the files it needs, to a StartupManagerFrame. Each Java service gets the same fields: a
 * name, a description, the command java, platform-dependent arguments and the working directory as
 * its path. Windows adds a seventh entry, uvnc_service, which is run by a special service manager
 * instead of a Java command; other platforms get six entries. A ServiceManagerException thrown
 * while building the entries or the frame ends the setup and is reported in an error dialog
 * instead of propagating.
 */
package dalvinia.startupmanager;

import java.io.File;
import java.util.Vector;

import service_manager.ServiceConfiguration;
import service_manager.ServiceManagerException;
import service_manager.StartupManagerFrame;
import service_manager.WindowsPlatformHandler;

import dalvinia.DalviNiaConstants;
import dalvinia.lib.gui.Dialogs;

/**
 * Builds the list of DalviNia services and opens the startup manager window for them.
 */
public class DalviNiaStartupManager
{
	public static void main(String[] args)
	{
		try
		{
			// Entries are added in the order the services are declared below, and this Vector goes
			// to the frame as built.
			Vector<ServiceConfiguration> serviceConfigurations = new Vector<ServiceConfiguration>();
			// Every service runs from the current working directory, which must also hold
			// dalvinia.jar, so this must be launched from the install folder.
			String userDir = System.getProperty("user.dir");
			// VNC destination client
			DalviNiaDestClientServiceConfiguration vncDestClientServiceConfiguration = new DalviNiaDestClientServiceConfiguration();
			// Every entry is filled through the same sequence of setters; only the names,
			// descriptions and arguments differ.
			vncDestClientServiceConfiguration.setServiceName("DalviNia VNC Destination Client");
			vncDestClientServiceConfiguration.setServiceDescription("Provides remote access to the desktop of this machine via DalviNia.");
            vncDestClientServiceConfiguration.setShellCommand("java");

            // On Windows each service runs its own jar with -jar. Other platforms run the main
            // class from dalvinia.jar with -cp.
            if (WindowsPlatformHandler.IsWindowsPlatform())
                vncDestClientServiceConfiguration.setShellCommandArgs("-jar " + DalviNiaConstants.VNC_DEST_CLIENT_JAR_FILENAME);
            else
                vncDestClientServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.destclient.VNCDestClient");

            // With userDir as the command path, the relative jar names in the arguments resolve
            // against the install folder.
            vncDestClientServiceConfiguration.setShellCommandPath(userDir);
			serviceConfigurations.add(vncDestClientServiceConfiguration);

            // File transfer destination client
            FileTransferClientServiceConfiguration fileTransferClientServiceConfiguration = new FileTransferClientServiceConfiguration();
            fileTransferClientServiceConfiguration.setServiceName("DalviNia File Transfer Destination Client");
            fileTransferClientServiceConfiguration.setServiceDescription("Provides the ability to transfer files to/from this machine via DalviNia.");
            fileTransferClientServiceConfiguration.setShellCommand("java");

            if (WindowsPlatformHandler.IsWindowsPlatform())
                fileTransferClientServiceConfiguration.setShellCommandArgs("-jar " + DalviNiaConstants.FILE_TRANSFER_DEST_CLIENT_JAR_FILENAME);
            else
                fileTransferClientServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.filetransfer.dest.FileTransferClient");

            fileTransferClientServiceConfiguration.setShellCommandPath(userDir);
            serviceConfigurations.add(fileTransferClientServiceConfiguration);

			// Generic port forward destination client
            PortForwardClientServiceConfiguration portForwardClientServiceConfiguration = new PortForwardClientServiceConfiguration();
            portForwardClientServiceConfiguration.setServiceName("DalviNia Port Forward Destination Client");
            portForwardClientServiceConfiguration.setServiceDescription("Provides TCP/IP port forwarding connections through this machine via DalviNia.");
            portForwardClientServiceConfiguration.setShellCommand("java");

            if (WindowsPlatformHandler.IsWindowsPlatform())
                portForwardClientServiceConfiguration.setShellCommandArgs("-jar " + DalviNiaConstants.PORT_FORWARD_DEST_CLIENT_JAR_FILENAME);
            else
                portForwardClientServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.destclient.GenericDestClient");

            portForwardClientServiceConfiguration.setShellCommandPath(userDir);
            serviceConfigurations.add(portForwardClientServiceConfiguration);
			// Server
			ServerServiceConfiguration serverServiceConfiguration = new ServerServiceConfiguration();
			serverServiceConfiguration.setServiceName("DalviNia Server");
			serverServiceConfiguration.setServiceDescription("Provides the DalviNia server to which client connections can be made.");
			serverServiceConfiguration.setShellCommand("java");
			// The server uses dalvinia.jar on every platform, unlike the other services.
			serverServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.server.Server");
			serverServiceConfiguration.setShellCommandPath(userDir);
			serviceConfigurations.add(serverServiceConfiguration);
			// Generic port forward source client
			SourcePortForwardClientServiceConfiguration sourcePortForwardClientServiceConfiguration = new SourcePortForwardClientServiceConfiguration();
			sourcePortForwardClientServiceConfiguration.setServiceName("DalviNia Port Forward Source Client");
			sourcePortForwardClientServiceConfiguration.setServiceDescription("Provides TCP/IP port forwarding connections to a remote DalviNia detination client.");
            sourcePortForwardClientServiceConfiguration.setShellCommand("java");

            if (WindowsPlatformHandler.IsWindowsPlatform())
                sourcePortForwardClientServiceConfiguration.setShellCommandArgs("-jar " + DalviNiaConstants.PORT_FORWARD_SRC_CLIENT_JAR_FILENAME);
            else
                sourcePortForwardClientServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.srcclient.GenericSrcClient");

            sourcePortForwardClientServiceConfiguration.setShellCommandPath(userDir);
            serviceConfigurations.add(sourcePortForwardClientServiceConfiguration);
            // Web server
            WebServerClientServiceConfiguration webServerClientServiceConfiguration = new WebServerClientServiceConfiguration();
            webServerClientServiceConfiguration.setServiceName("DalviNia Web Server");
            webServerClientServiceConfiguration.setServiceDescription("Provides Web server for distribution of the DalviNia clients to users.");
            webServerClientServiceConfiguration.setShellCommand("java");

            if (WindowsPlatformHandler.IsWindowsPlatform())
                webServerClientServiceConfiguration.setShellCommandArgs("-jar " + DalviNiaConstants.WEB_SERVER_JAR_FILENAME);
            else
                webServerClientServiceConfiguration.setShellCommandArgs("-cp dalvinia.jar dalvinia.webserver.Main");

            webServerClientServiceConfiguration.setShellCommandPath(userDir);
            serviceConfigurations.add(webServerClientServiceConfiguration);
			// uvnc_service
            if (WindowsPlatformHandler.IsWindowsPlatform())
            {
                // uvnc_service is a plain ServiceConfiguration with no shell command set; control
                // of it is handed to WindowsUVNCServiceManager.
                ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
                serviceConfiguration.setServiceName("uvnc_service");
                serviceConfiguration.setServiceDescription("Provides secure remote desktop sharing");
                WindowsUVNCServiceManager windowsUVNCServiceManager = new WindowsUVNCServiceManager();
                // The link runs both ways: the configuration holds the manager and the manager
                // holds the configuration, so both calls are made before the entry is added.
                serviceConfiguration.setSpecialServiceManager(windowsUVNCServiceManager);
                windowsUVNCServiceManager.setServiceConfiguration(serviceConfiguration);
                serviceConfigurations.add(serviceConfiguration);
            }
			// The frame is given dalvinia.jar in the working directory as a required file.
			Vector<File> requiredFileList = new Vector<File>();
			requiredFileList.add(new File(userDir, "dalvinia.jar"));
			// The frame is built from the finished lists; main keeps no reference to it and
			// returns once the constructor does.
			new StartupManagerFrame("DalviNia V5.11 Startup Service Control", serviceConfigurations, requiredFileList);
		}
		catch (ServiceManagerException e)
		{
			// For example, an exception whose message is "x" yields "Unable to start service
			// control application: x"; a null message leaves the base text unchanged.
			String msg = "Unable to start service control application";

			if (e.getLocalizedMessage() != null)
				msg += ": " + e.getLocalizedMessage();

			// The dialog is shown with a null owner window.
			Dialogs.showErrorDialog(null, "Error", msg);
		}
	}
}
