/*
 * Base for per-platform service handlers: subclasses supply the lifecycle actions, the installed
 * and running checks, an administrator run, captured output text and a platform-support test. The
 * constructor stores the configuration and validates it at once, so building a handler from an
 * incomplete configuration throws ServiceManagerException. setServiceConfiguration swaps the
 * configuration without validating again, and a null configuration passes validation.
 */
package service_manager;

import java.io.IOException;

/**
 * Abstract class that all platform specific classes must implement.
 */

public abstract class PlatformHandler {
    /**
     * Package-private, so subclasses in this package read it directly.
     */
    ServiceConfiguration serviceConfiguration;

    public PlatformHandler(ServiceConfiguration serviceConfiguration)
        throws ServiceManagerException {
        this.serviceConfiguration = serviceConfiguration;
        // Runs inside the base constructor, before any subclass constructor body.
        validateAttributes();
    }

    public abstract void install() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract void uninstall() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract void start() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract void stop() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract boolean isInstalled() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract boolean isRunning() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract int administratorRun() throws ServiceManagerException,
        IOException, InterruptedException;

    public abstract String getStdOut();

    public abstract String getStdErr();

    public abstract boolean isPlatformSupported();

    public ServiceConfiguration getServiceConfiguration() {
        return serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    public static String GetOSName() {
        return System.getProperty("os.name");
    }

    /**
     * Service name and description must always be non-empty; the shell checks apply only when no
     * SpecialServiceManager is set.
     */
    void validateAttributes() throws ServiceManagerException {

        if (serviceConfiguration == null) {
            return;
        }

        if ( (serviceConfiguration.getServiceName() == null)
            || (serviceConfiguration.getServiceName().length() == 0)) {
            throw new ServiceManagerException(
                "ServiceName attribute has not been set");
        }

        if ( (serviceConfiguration.getServiceDescription() == null)
            || (serviceConfiguration.getServiceDescription().length() == 0)) {
            throw new ServiceManagerException(
                "ServiceDescription attribute has not been set");
        }

        if (serviceConfiguration.getSpecialServiceManager() == null) {
            if ( (serviceConfiguration.getShellCommand() == null)
                || (serviceConfiguration.getShellCommand().length() == 0)) {
                throw new ServiceManagerException(
                    "ShellCommand attribute has not been set");
            }

            // Arguments are only checked for null, so an empty string is accepted.
            if (serviceConfiguration.getShellCommandArgs() == null) {
                throw new ServiceManagerException(
                    "ShellCommandArgs attribute has not been set");
            }

            String osName = System.getProperty("os.name");

            // An os.name such as Windows 10 skips the path check; on other systems such as Linux
            // the path must be non-null, though it may be empty.
            if (osName.indexOf("Windows") == -1) {

                if (serviceConfiguration.getShellCommandPath() == null) {
                    throw new ServiceManagerException(
                        "ShellCommandPath attribute has not been set");
                }
            } else {
                return;
            }

        }
    }
}
