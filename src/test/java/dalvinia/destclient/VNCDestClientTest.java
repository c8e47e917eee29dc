package dalvinia.destclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import dalvinia.DalviNiaException;
import dalvinia.VncTestDesktop;
import dalvinia.destclient.vncserverdetector.ServerDetector;

class VNCDestClientTest
{
	/**
	 * A port of -1 finds x11vnc's port; other VNC servers running on the VNC ports at the same time
	 * are reported together with it.
	 */
	@Test
	void portMinusOneFindsTheLocalVNCServer() throws Exception
	{
		try (VncTestDesktop desktop = new VncTestDesktop(62, null))
		{
			try
			{
				assertEquals(desktop.port, VNCDestClient.FindVNCServerPort());
			}
			catch (DalviNiaException e)
			{
				assertTrue(e.getMessage().startsWith("Several") && e.getMessage().contains("" + desktop.port), e.getMessage());
			}
		}
	}

	/** The probe of a port closes its connection once it has its answer. */
	@Test
	void theProbeOfAPortClosesItsConnection() throws Exception
	{
		try (ServerSocket vncServer = new ServerSocket(0))
		{
			CompletableFuture<Integer> probeEnd = CompletableFuture.supplyAsync(() -> {
				try (Socket probe = vncServer.accept())
				{
					probe.getOutputStream().write("RFB 003.008\n".getBytes());
					probe.setSoTimeout(10000);
					return probe.getInputStream().read();
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			});
			assertEquals(vncServer.getLocalPort(), new ServerDetector("127.0.0.1", vncServer.getLocalPort(), 1, 2000).detect());
			assertEquals(-1, probeEnd.get());
		}
	}
}
