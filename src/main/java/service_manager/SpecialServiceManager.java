/*
 * Operations a configuration can delegate to in place of a shell command: the lifecycle actions,
 * the status queries and an administrator run, with the same signatures as PlatformHandler's
 * abstract methods. When ServiceConfiguration holds one, PlatformHandler validation skips the
 * shell command, arguments and path checks.
 */
package service_manager;

import java.io.IOException;

/**
 * Interface used by modules that require special process to manage the service.
 */

public interface SpecialServiceManager {
    void install() throws ServiceManagerException, IOException,
        InterruptedException;

    void uninstall() throws ServiceManagerException, IOException,
        InterruptedException;

    void start() throws ServiceManagerException, IOException,
        InterruptedException;

    void stop() throws ServiceManagerException, IOException,
        InterruptedException;

    boolean isInstalled() throws ServiceManagerException, IOException,
        InterruptedException;

    boolean isRunning() throws ServiceManagerException, IOException,
        InterruptedException;

    int administratorRun() throws ServiceManagerException, IOException,
        InterruptedException;

}
