package service_manager;

import java.io.File;
import java.io.IOException;

/**
 * Used to configure the service manager.
 */

public class ServiceConfiguration
    implements Cloneable {
    /**
     * The name used for managing the newly created service.
     */
    private String serviceName;
    /**
     * The description that is used by the service manager to display the service name.
     */
    private String serviceDescription;
    /**
     * The shell to be executed.
     */
    private String shellCommand;
    /**
     * The arguments for the command that will be passed as an argument to shellCommand.
     */
    private String shellCommandArgs;
    /**
     * The working directory that shellCommand will execute on.
     */
    private String shellCommandPath;
    /**
     * If the service starts up another process it may be useful to store the log file
     * as an application configuration item.
     */
    private String logFile;

    /**
     * When set, PlatformHandler skips the shell command, arguments and path checks.
     */
    private SpecialServiceManager specialServiceManager;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public void setShellCommand(String shellCommand) {
        this.shellCommand = shellCommand;
    }

    public void setShellCommandArgs(String shellCommandArgs) {
        this.shellCommandArgs = shellCommandArgs;
    }

    public void setShellCommandPath(String shellCommandPath) {
        this.shellCommandPath = shellCommandPath;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public void setSpecialServiceManager(SpecialServiceManager
                                         specialServiceManager) {
        this.specialServiceManager = specialServiceManager;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public String getShellCommand() {
        return shellCommand;
    }

    public String getShellCommandArgs() {
        return shellCommandArgs;
    }

    public String getShellCommandPath() {
        return shellCommandPath;
    }

    public String getLogFile() {
        return logFile;
    }

    public SpecialServiceManager getSpecialServiceManager() {
        return specialServiceManager;
    }

    /**
     * This value is returned unless it is replaced through the setter.
     */
    private String windowsInstallPassword = "localservice";

    public void setWindowsInstallPassword(String windowsInstallPassword) {
        this.windowsInstallPassword = windowsInstallPassword;
    }

    public String getWindowsInstallPassword() {
        return windowsInstallPassword;
    }

    /**
     * Field initialisers run before the constructor body, so the checks below already see this
     * path taken from user.home.
     */
    File userHomePath = new File(System.getProperty("user.home"));

    /**
     * Called prior to install to verify that the configuration has been configured
     * properly. If it was not properly configured a message will be displayed
     * indicating why and install will not be called.
     * @return boolean
     */
    public boolean isValid() {
        // Always true here. A subclass can return false to stop the install, and
        // getServiceInvalidMessage then supplies the text shown.
        return true;
    }

    /**
     * Returns a message that will be displayed when isValid() returns false.(Only
     * called when isValid() returns false.)
     * @return String
     */
    public String getServiceInvalidMessage() {
        // Empty by default because the base class never reports itself invalid.
        return "";
    }

    /**
     * Constructor
     */
    public ServiceConfiguration() throws ServiceManagerException {
        // Construction fails unless the home directory exists and is writable. This applies to
        // every instance, including copies made by clone().
        if (! userHomePath.isDirectory()) {
            throw new ServiceManagerException(
                "Users home directory is missing (" +
                userHomePath.getAbsolutePath() +
                ")");
        }
        if (! userHomePath.canWrite()) {
            throw new ServiceManagerException("Unable to write to the user " +
                                              "home path (" +
                                              userHomePath.getAbsolutePath() +
                                              ")");
        }
    }

    /**
     * Returns the path where the server configuration can be stored.
     * @return File
     */
    public File getUserHomePath() {
        return userHomePath;
    }

    /**
     * Provides a nice string representation of this object.
     * @return String
     */
    public String toString() {
        // Unset fields print as "null". The install password and special service manager are not
        // included.
        StringBuffer strBuf = new StringBuffer();

        strBuf.append("serviceName        = " + serviceName + "\n");
        strBuf.append("serviceDescription = " + serviceDescription + "\n");
        strBuf.append("shellCommand       = " + shellCommand + "\n");
        strBuf.append("shellCommandArgs   = " + shellCommandArgs + "\n");
        strBuf.append("shellCommandPath   = " + shellCommandPath + "\n");
        strBuf.append("logFile            = " + logFile + "\n");

        return strBuf.toString();
    }

    /**
     * Returns a copy of this object. The Object returned may not be fully initialized.
     * @return Object
     */
    public ServiceConfiguration clone() {
        try {
            // The copy is built through the constructor, so the home directory checks run again
            // and null is returned if they fail. Only the six string fields are copied. The
            // install password and special service manager keep their defaults.
            ServiceConfiguration serviceConfigurationCopy = new
                ServiceConfiguration();

            // Strings cannot change, so the copy shares them, and a field never set stays null.
            serviceConfigurationCopy.setServiceName(serviceName);
            serviceConfigurationCopy.setServiceDescription(
                serviceDescription);
            serviceConfigurationCopy.setShellCommand(shellCommand);
            serviceConfigurationCopy.setShellCommandArgs(
                shellCommandArgs);
            serviceConfigurationCopy.setShellCommandPath(
                shellCommandPath);
            serviceConfigurationCopy.setLogFile(logFile);

            return serviceConfigurationCopy;
        }
        catch (ServiceManagerException e) {
            return null;
        }
    }

    public void updateWindowsFiles(File path)
        throws ServiceManagerException, IOException {
       }

}
