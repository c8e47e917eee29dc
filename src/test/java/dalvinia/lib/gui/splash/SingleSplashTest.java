/*
 * Drives SingleSplash through its progress file. It checks that a final 10 of 10 is still seen
 * when the write leaves the file time unchanged, and that the splash then deletes the file.
 */
package dalvinia.lib.gui.splash;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class SingleSplashTest
{
	@Test
	void theLastProgressIsReadWhenItKeepsTheFileTime() throws Exception
	{
		// A fresh path next to a temp file; the progress file itself does not exist yet.
		File progressFile = new File(File.createTempFile("splash", "").getPath() + ".progress");
		SingleSplash.SetProgressFile(progressFile);
		SingleSplash splash = new SingleSplash(new ImageIcon());
		try
		{
			SingleSplash.UpdateProgress(5, 10);
			long fileTime = progressFile.lastModified();
			// Waits up to 5 s for the splash to read the first update.
			for (int i = 0; i < 50 && splash.progressBar.getValue() != 5; i++)
				Thread.sleep(100);
			// A file system with a coarse time keeps the time of the write before
			SingleSplash.UpdateProgress(10, 10);
			progressFile.setLastModified(fileTime);
			// Waits up to 2 s for the file to disappear.
			for (int i = 0; i < 20 && progressFile.isFile(); i++)
				Thread.sleep(100);
			assertFalse(progressFile.isFile(), "10 of 10 closes the splash and deletes the file");
		}
		finally
		{
			splash.StopRunning();
			progressFile.delete();
		}
	}
}
