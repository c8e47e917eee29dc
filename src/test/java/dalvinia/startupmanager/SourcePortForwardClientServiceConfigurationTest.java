/*
 * isValid must be false while the starter config file is absent from the real home folder, and
 * true once a default GenericSrcClientConfig has been saved under that name. The file is deleted
 * at the start and at the end.
 */
package dalvinia.startupmanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import dalvinia.srcclient.GenericSrcClient;
import dalvinia.srcclient.GenericSrcClientConfig;

class SourcePortForwardClientServiceConfigurationTest
{
	@Test
	void configuredOnceByTheClientIsValid() throws Exception
	{
		File configFile = new File(System.getProperty("user.home"), ".dalvinia.GenericSrcClientStarter.cfg");
		configFile.delete();
		assertFalse(new SourcePortForwardClientServiceConfiguration().isValid());

		// The save name has no leading dot but the file checked above has one. The assertions rely
		// on save writing that dotted name into user.home.
		new GenericSrcClientConfig().save("dalvinia.GenericSrcClientStarter.cfg", true, GenericSrcClient.GetDefaultEncryptKey());
		assertTrue(new SourcePortForwardClientServiceConfiguration().isValid());
		configFile.delete();
	}
}
