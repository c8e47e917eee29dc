/*
 * Picks a platform handler when it is constructed, Windows when the OS name says so and Linux
 * otherwise, and refuses to build at all if that handler reports its platform as unsupported. Each
 * of the six operations then goes to the configuration's special service manager if one was
 * returned, and to the platform handler only when it is null. A special manager therefore replaces
 * the handler for every call rather than adding to it.
 */
package service_manager;

import java.io.IOException;

/**
 * Manages one service through the handler of the platform it runs on, or through the
 * configuration's special service manager when it holds one.
 */
public class ServiceManager {
    PlatformHandler platformHandler;
    SpecialServiceManager specialServiceManager;

    public ServiceManager(ServiceConfiguration serviceConfiguration)
        throws ServiceManagerException {
        // Any OS name without "Windows" gets the Linux handler, so the support check below is what
        // rejects other platforms.
        if (WindowsPlatformHandler.IsWindowsPlatform()) {
            platformHandler = new WindowsPlatformHandler(serviceConfiguration);
        }
        else {
            platformHandler = new LinuxPlatformHandler(serviceConfiguration);
        }

        if (! platformHandler.isPlatformSupported()) {
            throw new ServiceManagerException("The " + PlatformHandler.GetOSName() +
                                              " platform is not supported");
        }

        // Read after the platform check, so an unsupported platform throws even when a special
        // service manager would have handled every call.
        specialServiceManager = serviceConfiguration.getSpecialServiceManager();
    }

    public boolean isInstalled() throws ServiceManagerException,
        IOException, InterruptedException {
        // A null special manager means the platform handler answers; every operation below makes
        // this same null test.
        if (specialServiceManager != null) {
            return specialServiceManager.isInstalled();
        }
        return platformHandler.isInstalled();
    }

    public boolean isRunning() throws ServiceManagerException,
        IOException, InterruptedException {
        if (specialServiceManager != null) {
            return specialServiceManager.isRunning();
        }
        return platformHandler.isRunning();
    }

    public void install() throws ServiceManagerException,
        IOException, InterruptedException {
        if (specialServiceManager != null) {
            specialServiceManager.install();
        }
        else {
            platformHandler.install();
        }
    }

    public void start() throws ServiceManagerException,
        IOException, InterruptedException {
        if (specialServiceManager != null) {
            specialServiceManager.start();
        }
        else {
            platformHandler.start();
        }
    }

    public void stop() throws ServiceManagerException,
        IOException, InterruptedException {
        if (specialServiceManager != null) {
            specialServiceManager.stop();
        }
        else {
            platformHandler.stop();
        }
    }

    public void uninstall() throws ServiceManagerException,
        IOException, InterruptedException {
        if (specialServiceManager != null) {
            specialServiceManager.uninstall();
        }
        else {
            platformHandler.uninstall();
        }
    }
}
