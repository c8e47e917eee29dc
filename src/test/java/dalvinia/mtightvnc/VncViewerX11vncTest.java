/*
 * Runs the viewer against a real VNC server that needs a password and serves a virtual X display
 * of 640x480 with one xterm of known background colour. StartServer starts the display, stores the
 * password, starts the server and the xterm, then waits until the port takes connections;
 * StopServer ends every process it started. Each test connects through the viewer's listeners,
 * which record errors, connect values and disconnects. Each encoding must authenticate and show
 * the xterm colour, and a wrong password must be reported as one error.
 */
package dalvinia.mtightvnc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvinia.UserOutput;

/**
 * The viewer against Debian's x11vnc, with a password, on an Xvfb display showing an xterm with a
 * known background colour.
 */
class VncViewerX11vncTest {

	/**
	 * Every process Start launches, so StopServer can end them all.
	 */
	private static Vector<Process> processes = new Vector<Process>();
	private static File passwordFile;
	private static int port;

	private static Process Start(ProcessBuilder.Redirect output, String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectOutput(output).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		processes.add(process);
		return process;
	}

	@BeforeAll
	static void StartServer() throws Exception {
		// -displayfd 1 makes the X server write its display number to stdout, which is read next.
		Process xvfb = Start(ProcessBuilder.Redirect.PIPE, "Xvfb", "-displayfd", "1", "-screen", "0", "640x480x24");
		String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		passwordFile = File.createTempFile("vncpasswd", null);
		// Writes the password file and waits, so it exists before the server reads it.
		Start(ProcessBuilder.Redirect.DISCARD, "x11vnc", "-storepasswd", "secret", passwordFile.getPath()).waitFor();
		// Binds port 0 to find a free port, then frees it for the server to take.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Start(ProcessBuilder.Redirect.DISCARD, "x11vnc", "-display", display, "-rfbport", "" + port, "-rfbauth",
				passwordFile.getPath(), "-localhost", "-forever", "-shared", "-quiet");
		Start(ProcessBuilder.Redirect.DISCARD, "xterm", "-display", display, "-bg", "#3366cc", "-geometry", "80x24+0+0");
		// Polls up to 200 × 100 ms = 20 s until the server accepts a connection.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void StopServer() {
		for (Process process : processes)
			process.destroy();
		passwordFile.delete();
	}

	/**
	 * Error lines from the viewer's status listener; a test fails if any appear where none are
	 * expected.
	 */
	private Vector<String> errors = new Vector<String>();
	private String[] connectedWith;
	private CountDownLatch connected = new CountDownLatch(1);
	private CountDownLatch disconnected = new CountDownLatch(1);

	private VncViewer connect(String password, String encoding) {
		VncViewer viewer = new VncViewer(new String[] { "HOST", "127.0.0.1", "PORT", "" + port, "PASSWORD", password, "Encoding", encoding });
		viewer.setVncPanel(new JPanel());
		viewer.addStatusListener(new UserOutput() {
			public void error(String line) {
				errors.add(line);
			}
		});
		viewer.addConnectListener(new VncViewerListener() {
			public void connected(String host, int port, String desktopName, String password, String[] optionValues) {
				// Records host, port, password, the first option value and the number of options,
				// for the assertion in the encoding test.
				connectedWith = new String[] { host, "" + port, password, optionValues[0], "" + optionValues.length };
				connected.countDown();
			}

			public void disconnected() {
				disconnected.countDown();
			}
		});
		viewer.init();
		viewer.start();
		return viewer;
	}

	@Test
	void passwordHandshakeAndDesktopPixelsInEachEncoding() throws Exception {
		for (String encoding : new String[] { "Tight", "Zlib", "Hextile", "Raw" }) {
			// A latch counts down once, so each encoding needs fresh ones.
			connected = new CountDownLatch(1);
			disconnected = new CountDownLatch(1);
			VncViewer viewer = connect("secret", encoding);
			assertTrue(connected.await(20, TimeUnit.SECONDS), encoding + ": " + errors);
			// The first option value is the chosen encoding, and the viewer reports 10 option
			// values.
			assertArrayEquals(new String[] { "127.0.0.1", "" + port, "secret", encoding, "10" }, connectedWith);
			int pixel = 0;
			// Polls up to 10 s for pixel x 200, y 250 of the 640-wide screen to show the xterm
			// background.
			for (int i = 0; i < 200 && pixel != 0x3366cc; i++) {
				Thread.sleep(50);
				pixel = viewer.vc.pixels[250 * 640 + 200];
			}
			assertEquals(0x3366cc, pixel, encoding + ": the xterm background");
			viewer.disconnect();
			assertTrue(disconnected.await(10, TimeUnit.SECONDS));
		}
		assertEquals(0, errors.size(), errors.toString());
	}

	@Test
	void wrongPasswordIsReported() throws Exception {
		connect("wrong", "Tight");
		assertTrue(disconnected.await(20, TimeUnit.SECONDS));
		// A count still at 1 means connected was never called.
		assertEquals(1, connected.getCount());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("Authentication failed"), errors.get(0));
	}
}
