/*
 * Saves per-PC options for "optionspc", then starts a VNCStarter for that PC against a test
 * desktop that has the password "secret". It rereads the options file until compression reads
 * "Default", which shows that the options in effect were written back. Then it checks the tab
 * title and that each saved field kept its value.
 */
package dalvinia.srcclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import dalvinia.UserOutput;
import dalvinia.VncTestDesktop;
import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.srcclient.gui.VNCConnectConfig;

class VNCStarterTest
{
	/**
	 * The saved password and options open the session without a dialog, and connected() saves the
	 * options in effect back, each in its own field.
	 */
	@Test
	void perPCOptionsAreLoadedAndSavedOnConnect() throws Exception
	{
		VNCSrcClient.SetEncryptKey(VNCSrcClient.GetDefaultEncryptKey());
		// The file name is built from the PC name "optionspc", the same name passed to the
		// VNCStarter below.
		String configFile = VNCStarter.class.getName() + ".optionspc.cfg";
		VNCConnectConfig saved = new VNCConnectConfig();
		saved.vncPassword = "secret";
		saved.encoding = "Hextile";
		saved.scaleRemoteCursor = "75%";
		saved.shareDesktop = "No";
		VNCSrcClient.SaveConfig(configFile, saved);

		try (VncTestDesktop desktop = new VncTestDesktop(63, "secret"))
		{
			VisitPCJFrame frame = new VisitPCJFrame("VNCStarterTest");
			JTabbedPane tabbedPane = new JTabbedPane();
			frame.add(tabbedPane);
			frame.setVisible(true);
			// No password dialog may appear, so the desktop's "secret" can only come from the
			// saved file.
			new VNCStarter("optionspc", "127.0.0.1", desktop.port, frame, tabbedPane, new UserOutput(), 0, 0, true, null).start();

			VNCConnectConfig loaded = new VNCConnectConfig();
			// A fresh config cannot already hold "Default" here, or the loop would end at once.
			// That makes "Default" a sign of the write-back. The loop waits about 20 seconds at
			// most.
			for (int i = 0; i < 200 && !"Default".equals(loaded.compression); i++)
			{
				Thread.sleep(100);
				VNCSrcClient.LoadConfig(configFile, loaded);
			}
			assertEquals("testdesk63", tabbedPane.getTitleAt(0));
			assertEquals("Default", loaded.compression);
			assertEquals("secret", loaded.vncPassword);
			assertEquals("Hextile", loaded.encoding);
			assertEquals("75%", loaded.scaleRemoteCursor);
			assertEquals("No", loaded.shareDesktop);
			frame.dispose();
		}
	}
}
