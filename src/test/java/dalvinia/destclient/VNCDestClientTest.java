package dalvinia.destclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dalvinia.DalviNiaException;
import dalvinia.VncTestDesktop;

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
}
