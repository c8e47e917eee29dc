/*
 * Installs and removes a VNC server as a Windows service on top of WindowsPlatformHandler. install
 * finds the server executable and its ini file through VNCDestClient. It stores the working
 * directory, the command and the "-install" argument in the shared ServiceConfiguration and runs
 * it through administratorRun. It then polls once a second, first until isInstalled and then until
 * isRunning, allowing 20 seconds for each. uninstall runs "sc stop", waits for isRunning to turn
 * false, then runs "sc delete" and waits for isInstalled to turn false. start and stop do nothing.
 */
package dalvinia.startupmanager;

import java.io.File;
import java.io.IOException;

import service_manager.ServiceConfiguration;
import service_manager.ServiceManagerException;
import service_manager.SpecialServiceManager;
import service_manager.WindowsPlatformHandler;

import dalvinia.destclient.VNCDestClient;

public class WindowsUVNCServiceManager extends WindowsPlatformHandler
	implements SpecialServiceManager
{
    public WindowsUVNCServiceManager(ServiceConfiguration serviceConfiguration)
	throws ServiceManagerException
    {
        super(serviceConfiguration);
    }
	
    public WindowsUVNCServiceManager()
	throws ServiceManagerException
    {
        this(null);
    }

    public void install()
	throws ServiceManagerException, IOException, InterruptedException
    {
	File vncServerExeFile = VNCDestClient.GetVNCServerEXE();

	// isFile is false both for a missing path and for a directory, so either case ends here.
	if (!vncServerExeFile.isFile()) {
	    throw new ServiceManagerException(vncServerExeFile.getAbsolutePath() + " file not found.");
	}

	File vncServerIniFile = VNCDestClient.GetVNCServerINI();

	if (!vncServerIniFile.isFile()) {
	    throw new ServiceManagerException(vncServerIniFile.getAbsolutePath() + " file not found. Have you checked the VNC destination client runs from the DalviNia launcher.");
	}

	// The command runs with the ini file's folder as its working directory.
	getServiceConfiguration().setShellCommandPath(vncServerIniFile.getParent());

	getServiceConfiguration().setShellCommand(vncServerExeFile.getAbsolutePath());

	getServiceConfiguration().setShellCommandArgs("-install");
	
	// Any non-zero result from the elevated run counts as failure, and no polling is done.
	if (administratorRun() != 0) {
            throw new ServiceManagerException("Failed to install the " + getServiceConfiguration().getServiceName() + " service.");
	}

	// Now wait for the service to install.
	long timeout = System.currentTimeMillis() + 20 * 1000;
	boolean installed = false;
	
	// The check comes before the sleep, so an already installed service is seen at once. The
	// do-while makes at least one check even if the deadline has passed, which gives about 20
	// checks in all.
	do {
            if (isInstalled()) {
                installed = true;
                break;
            }
            
            Thread.sleep(1000);
	} while(System.currentTimeMillis() <= timeout);

	if (!installed) {
            throw new ServiceManagerException("Timeout waiting for the " + getServiceConfiguration().getServiceName() + " service to install.");
	}

	// Now wait for the service to start.
	timeout = System.currentTimeMillis() + 20 * 1000;
	
	// This deadline starts fresh, so a full install can take about 40 seconds before it gives up.
	do {
            if (isRunning()) {
                return;
            }
            
            Thread.sleep(1000);
	} while(System.currentTimeMillis() <= timeout);

	throw new ServiceManagerException("Timeout waiting for the " + getServiceConfiguration().getServiceName() + " service to start.");
    }
    
	/**
	 * Prints the message with an "m=" prefix to standard output.
	 */
	void debug(String message) {
		System.out.println("m="+message);
	}
    public void uninstall()
	throws ServiceManagerException, IOException, InterruptedException
    {
	// The deadline is set before "sc stop" runs, so the command's own run time counts against the
	// 20 seconds.
	long timeout = System.currentTimeMillis() + 20 * 1000;
		String[] stopArgs = null;
		
		stopArgs = new String[3];
		stopArgs[0] = "sc";
		stopArgs[1] = "stop";
		stopArgs[2] = "uvnc_service";

		super.runExternalCommand(stopArgs, true);
	
	boolean stopped = false;
	
	do {
            if (!isRunning()) {
                stopped = true;
                break;
            }
            
            Thread.sleep(1000);
	} while(System.currentTimeMillis() <= timeout);

	if (!stopped) {
            throw new ServiceManagerException("Timeout waiting for the " + getServiceConfiguration().getServiceName() + " service to stop.");
	}
	
	String[] deleteArgs = null;
	
	deleteArgs = new String[3];
	deleteArgs[0] = "sc";
	deleteArgs[1] = "delete";
	deleteArgs[2] = "uvnc_service";
	
	// Success is judged only by polling isInstalled below, not by anything the command returns.
	super.runExternalCommand(deleteArgs, true);
	
	
	timeout = System.currentTimeMillis() + 20 * 1000;
	
	do {
            if (!isInstalled()) {
                return;
            }
            
            Thread.sleep(1000);
	} while(System.currentTimeMillis() <= timeout);

	throw new ServiceManagerException("Timeout waiting for the " + getServiceConfiguration().getServiceName() + " service to uninstall.");
    }

    public void start()
	throws ServiceManagerException, IOException, InterruptedException
    {
		// The service is not started manually.
    }

    public void stop()
	throws ServiceManagerException, IOException, InterruptedException
    {
		// The service is not stopped manually.
    }

    /**
     * This and the next two methods pass straight through to WindowsPlatformHandler, and the
     * polling loops above rely on them.
     */
    public boolean isInstalled()
	throws ServiceManagerException, IOException, InterruptedException
    {
        return super.isInstalled();
    }

    public boolean isRunning()
	throws ServiceManagerException, IOException, InterruptedException
    {
		return super.isRunning();
    }

    public int administratorRun()
	throws ServiceManagerException, IOException, InterruptedException
    {
        return super.administratorRun();
    }
}
