/*
 * Moves user.home and user.dir into separate temporary folders and restores both in finally,
 * because system properties are shared by the whole JVM. The first dialog, opened with a config
 * password, stores the "office" entry and must leave no list file in home. A second dialog with
 * another config name must read "office" back as the first entry, so the list lives in the working
 * folder.
 */
package dalvinia.srcclient.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.UserOutput;
import dalvinia.lib.io.SimpleConfigList;
import dalvinia.srcclient.GenericSrcClientConfig;

/**
 * J3 with a config password: the list of forwards is written to and read back from the working
 * folder, and the home folder's list is left alone.
 */
class GenericSrcConfigDialogTest
{
	@TempDir
	File dir;

	@Test
	void aConfigPasswordKeepsTheListInTheWorkingFolder() throws Exception
	{
		File home = new File(dir, "home");
		File work = new File(dir, "work");
		home.mkdir();
		work.mkdir();
		String userHome = System.getProperty("user.home");
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.home", home.getPath());
		System.setProperty("user.dir", work.getPath());
		try
		{
			GenericSrcClientConfig config = new GenericSrcClientConfig();
			config.guiMode = true;
			config.configName = "office";
			// The home-folder file checked next is the one that would exist if the list had been
			// saved there.
			new GenericSrcConfigDialog(null, "Forwards", config, "abcd1234", false, new UserOutput()).getConfig(config);
			assertFalse(new File(home, ".dalvinia.GenericSrcClients.cfg").exists());

			config.configName = "other";
			SimpleConfigList list = new GenericSrcConfigDialog(null, "Forwards", config, "abcd1234", false, new UserOutput()).getConfig(config);
			// The second dialog reads the list that the first one stored, and the entry stored
			// first comes back at index 0.
			assertEquals("office", ((GenericSrcClientConfig) list.get(0)).configName);
		}
		finally
		{
			System.setProperty("user.home", userHome);
			System.setProperty("user.dir", userDir);
		}
	}
}
