/*
 * Runs a VNC test desktop, a relay server thread on port 22064 and a destination client in a
 * second JVM that offers the desktop. A source client handler in this JVM then logs in with the
 * same username and password. The test polls the open frames for the DestClientsPanel, selects the
 * relaypc/VNC row, clicks connect and paints the session canvas until its centre pixel reads
 * white. Killing the destination must then remove that tab and bring the SSLConnectionHandler
 * thread count back to its value from before the click.
 */
package dalvinia.srcclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import dalvinia.VncTestDesktop;
import dalvinia.destclient.DestClient;
import dalvinia.destclient.VNCDestClientConfig;
import dalvinia.server.Server;
import dalvinia.srcclient.gui.DestClientsPanel;

/**
 * J4 and J5: x11vnc offered by VNCDestClient through the relay server and shown in a tab of the
 * VNC source client's remote panel.
 */
class VNCRelayTest
{
	@Test
	void remoteDesktopIsShownThroughTheRelay() throws Exception
	{
		try (VncTestDesktop desktop = new VncTestDesktop(64, null))
		{
			// The server runs on a daemon thread so that it does not keep the JVM alive after the
			// test. A start failure is only printed, so it shows up later as a panel that never
			// appears.
			Thread server = new Thread(() -> {
				try
				{
					new Server(new String[] { "--server_port", "22064" });
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			server.setDaemon(true);
			server.start();

			VNCDestClientConfig destConfig = new VNCDestClientConfig();
			destConfig.vncServerPort = desktop.port;
			// Points the destination client's saved config at the test desktop's port. The child
			// JVM below gets this JVM's user.home, so both processes work in the same home folder.
			destConfig.save("dalvinia.VNCDestClient.cfg", true, DestClient.GetDefaultEncryptKey());
			// Starts the child with the running JVM's java binary and class path, and merges the
			// child's output into the test's output.
			Process destClient = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
					"dalvinia.destclient.VNCDestClient", "--server_name", "127.0.0.1", "--server_port", "22064",
					"--username", "relayuser", "--password", "relaypw", "--pc_name", "relaypc")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			// One newline followed by end of stream means that a read of the child's standard
			// input returns at once and does not block.
			destClient.getOutputStream().write('\n');
			destClient.getOutputStream().close();

			try
			{
				VNCSrcClient.SetEncryptKey(VNCSrcClient.GetDefaultEncryptKey());
				VNCSrcClientConfig srcConfig = new VNCSrcClientConfig();
				srcConfig.serverName = "127.0.0.1";
				srcConfig.serverPort = 22064;
				srcConfig.username = "relayuser";
				srcConfig.password = "relaypw";
				srcConfig.autoConnect = true;
				// The handler runs on a daemon thread, and the frames it opens are found below
				// through Frame.getFrames.
				Thread srcClient = new Thread(() -> new VNCSrcClientHandler(srcConfig, false, false, true).handle());
				srcClient.setDaemon(true);
				srcClient.start();

				DestClientsPanel panel = null;
				// Polls at most 300 times at 100 ms, about 30 seconds. It stops once a panel
				// exists, its connect button is enabled and a row is selected. If it times out,
				// panel may still be null.
				for (int i = 0; i < 300 && (panel == null || !panel.getConnectButton().isEnabled() || panel.getSelectedPC() < 0); i++)
				{
					Thread.sleep(100);
					for (Frame frame : Frame.getFrames())
						panel = panel != null ? panel : (DestClientsPanel) Find(frame, "DestClientsPanel");
					if (panel != null && panel.getConnectButton().isEnabled())
					{
						JTable table = (JTable) Find(panel, "JTable");
						// Selects on the event thread the row whose first two columns read relaypc
						// and VNC. If several rows match, each call replaces the selection, so the
						// last match stays selected.
						SwingUtilities.invokeAndWait(() -> {
							for (int row = 0; row < table.getRowCount(); row++)
								if (table.getValueAt(row, 0).equals("relaypc") && table.getValueAt(row, 1).equals("VNC"))
									table.setRowSelectionInterval(row, row);
						});
					}
				}
				final DestClientsPanel destClientsPanel = panel;
				// A baseline taken before connecting, because handler threads that already exist
				// must not count as the session's connection.
				long serverConnections = SSLConnectionHandlers();
				SwingUtilities.invokeAndWait(() -> destClientsPanel.getConnectButton().doClick());

				// The session opens as a second tab, at index 1, next to the tab that holds the
				// panel.
				JTabbedPane tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel);
				int pixel = 0;
				// Paints the canvas on the event thread into an off-screen RGB image and reads the
				// centre pixel with alpha masked off. The loop ends when the pixel is 0xFFFFFF or
				// after about 30 seconds.
				for (int i = 0; i < 300 && pixel != 0xFFFFFF; i++)
				{
					Thread.sleep(100);
					// The canvas is null until the second tab exists. A zero width means the
					// canvas is not yet laid out, and a zero-sized image cannot be created.
					Component canvas = tabbedPane.getTabCount() < 2 ? null : Find((Container) tabbedPane.getComponentAt(1), "VncCanvas");
					if (canvas != null && canvas.getWidth() > 0)
					{
						BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
						SwingUtilities.invokeAndWait(() -> canvas.paint(image.getGraphics()));
						pixel = image.getRGB(canvas.getWidth() / 2, canvas.getHeight() / 2) & 0xFFFFFF;
					}
				}
				assertEquals("testdesk64", tabbedPane.getTitleAt(1));
				assertEquals(0xFFFFFF, pixel, "the white desktop arrived through the relay");

				// The destination goes: the session ends, and its tab and server connection with it.
				destClient.destroy();
				// Waits up to about 30 seconds for both the tab and the extra handler thread to go
				// away.
				for (int i = 0; i < 300 && (tabbedPane.getTabCount() > 1 || SSLConnectionHandlers() > serverConnections); i++)
					Thread.sleep(100);
				assertEquals(1, tabbedPane.getTabCount());
				assertEquals(serverConnections, SSLConnectionHandlers(), "the session's server connection does not reconnect");
			}
			finally
			{
				// Runs again here so that the child dies even when an assertion above fails.
				// Process.destroy takes no action on a process that has already ended.
				destClient.destroy();
			}
		}
	}

	/**
	 * Counts every live thread that is an SSLConnectionHandler, because Thread.getAllStackTraces
	 * returns all live threads.
	 */
	static long SSLConnectionHandlers()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof SSLConnectionHandler).count();
	}

	/**
	 * @return the first component in the tree below the container whose class has the simple name
	 */
	static Component Find(Container container, String className)
	{
		for (Component component : container.getComponents())
		{
			if (component.getClass().getSimpleName().equals(className))
				return component;
			if (component instanceof Container && Find((Container) component, className) != null)
				return Find((Container) component, className);
		}
		return null;
	}
}
