/*
 * Startup manager entry for the port forward source client. Validity depends on loading the
 * generic source client config, and unlike the other entries it takes its key from
 * GenericSrcClient instead of DestClient. When the check fails, getServiceInvalidMessage gives a
 * setup instruction that names the service. updateWindowsFiles creates the
 * PORT_FORWARD_SOURCE_CLIENT jar in the target folder through DistJarFactory.
 */
package dalvinia.startupmanager;

import java.io.File;
import java.io.IOException;

import service_manager.ServiceConfiguration;
import service_manager.ServiceManagerException;

import dalvinia.DalviNiaConstants;
import dalvinia.distjar.DistJarFactory;
import dalvinia.srcclient.GenericSrcClient;
import dalvinia.srcclient.GenericSrcClientConfig;

public class SourcePortForwardClientServiceConfiguration extends ServiceConfiguration
{
    // -----------------------------------------------------------------------------------------
    public SourcePortForwardClientServiceConfiguration() throws ServiceManagerException
    {
    }

    // -----------------------------------------------------------------------------------------
    @Override
    public boolean isValid()
    {
        // Becomes true only when load returns normally; any exception, including one caused by a
        // key mismatch, leaves it false.
        boolean configurationAvailable = false;
        // The key GenericSrcClient saves its settings with.
        String encryptKey = GenericSrcClient.GetDefaultEncryptKey();

        try
        {
            GenericSrcClientConfig genericSrcClientConfig = new GenericSrcClientConfig();
            // The load result is not kept; it serves only as the test for whether the service is
            // configured.
            genericSrcClientConfig.load(DalviNiaConstants.GENERIC_SRC_CLIENT_CONFIG_FILE, true, encryptKey);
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
        // With the name from main, the result begins "You must configure the DalviNia Port Forward
        // Source Client service from the Launcher" and continues after a line break.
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
                    DistJarFactory.JAR_FILE_TYPES.PORT_FORWARD_SOURCE_CLIENT);
        } catch (Exception e)
        {
            // Failures of any type are turned into ServiceManagerException, keeping only the
            // localized message.
            throw new ServiceManagerException(e.getLocalizedMessage());
        }
    }
}
