/*
 * Describes the port forward destination client as a startup manager service. The service counts
 * as runnable only if the destination client config loads with DestClient's default key. Failures
 * get a message built from the service name, and on Windows the PORT_FORWARD_DEST_CLIENT jar is
 * produced in the target folder by DistJarFactory. The constructor can throw
 * ServiceManagerException, so creating one in main leads to main's catch block.
 */
package dalvinia.startupmanager;

import java.io.File;
import java.io.IOException;

import service_manager.ServiceConfiguration;
import service_manager.ServiceManagerException;

import dalvinia.DalviNiaConstants;
import dalvinia.destclient.DestClient;
import dalvinia.destclient.GenericDestClientConfig;
import dalvinia.distjar.DistJarFactory;

public class PortForwardClientServiceConfiguration extends ServiceConfiguration
{
    // -----------------------------------------------------------------------------------------
    public PortForwardClientServiceConfiguration() throws ServiceManagerException
    {
    }

    // -----------------------------------------------------------------------------------------
    @Override
    public boolean isValid()
    {
        // Stays false unless load completes; a missing file, a wrong key or any other exception
        // keeps the service marked invalid.
        boolean configurationAvailable = false;
        String encryptKey = DestClient.GetDefaultEncryptKey();

        try
        {
            GenericDestClientConfig genericDestClientConfig = new GenericDestClientConfig();
            // Only success or failure matters here; the loaded config object is thrown away.
            genericDestClientConfig.load(DalviNiaConstants.DEST_CLIENT_CONFIG_FILE, true, encryptKey);
            configurationAvailable = true;
        } catch (Exception e)
        {
        }

        return configurationAvailable;
    }

    // -----------------------------------------------------------------------------------------
    @Override
    public String getServiceInvalidMessage()
    {
        // For example, "DalviNia Port Forward Destination Client" yields "You must configure the
        // DalviNia Port Forward Destination Client service from the Launcher", followed by a
        // newline and the closing words.
        return "You must configure the " + getServiceName()
                + " service from the Launcher\nand get it working before attempting to run it as a service.";
    }

    // ----------------------------------------------------------------------------------------------------
    @Override
    public void updateWindowsFiles(File targetFolder) throws ServiceManagerException, IOException
    {
        DistJarFactory distJarFactory = new DistJarFactory();

        try
        {
            distJarFactory.createStartupManagerJar(targetFolder,
                    DistJarFactory.JAR_FILE_TYPES.PORT_FORWARD_DEST_CLIENT);
        } catch (Exception e)
        {
            // Any exception from jar creation is wrapped with just its localized message.
            throw new ServiceManagerException(e.getLocalizedMessage());
        }
    }
}
