/*
 * Starts an Xvfb server on the given display, waits for its socket file, then starts x11vnc on it
 * and waits until its port accepts a TCP connection. close stops x11vnc before Xvfb. If the port
 * never opens, the constructor stops both and throws, so a caller only ever gets a desktop that is
 * ready.
 */
package dalvinia;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * An Xvfb display with a white root window, offered by Debian's x11vnc on 127.0.0.1 at port
 * 5900 + display.
 */
public class VncTestDesktop implements AutoCloseable
{
	public final int port;
	private Process xvfb;
	private Process x11vnc;

	public VncTestDesktop(int display, String password) throws Exception
	{
		port = 5900 + display;
		xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "320x240x24", "-wr", "-nolisten", "tcp")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		File socket = new File("/tmp/.X11-unix/X" + display);
		// Waits at most 100 polls of 100 ms, about ten seconds, then goes on even if the socket is
		// still absent; the port wait below reports that failure.
		for (int i = 0; i < 100 && !socket.exists(); i++)
			Thread.sleep(100);
		// With no password the two trailing argument slots hold -nopw and -q; otherwise they hold
		// -passwd and the password.
		x11vnc = new ProcessBuilder("x11vnc", "-display", ":" + display, "-rfbport", "" + port, "-localhost", "-forever",
				"-shared", "-desktop", "testdesk" + display, password == null ? "-nopw" : "-passwd", password == null ? "-q" : password)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100; i++)
		{
			// A successful connect is closed at once by try-with-resources and ends the
			// constructor.
			try (Socket probe = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		close();
		throw new IllegalStateException("x11vnc did not start on port " + port);
	}

	public void close() throws Exception
	{
		x11vnc.destroy();
		// x11vnc sometimes hangs in its SIGTERM handler
		if (!x11vnc.waitFor(5, TimeUnit.SECONDS))
			x11vnc.destroyForcibly().waitFor();
		// Xvfb is stopped only after its VNC client has exited.
		xvfb.destroy();
		xvfb.waitFor();
	}
}
