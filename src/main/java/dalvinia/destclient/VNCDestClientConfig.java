/*
 * Configuration for the VNC destination client: type VNC, local VNC port 5900 by default, plus
 * GUI, start-server and anonymous-only SSL flags.
 */
package dalvinia.destclient;

import java.io.Serializable;

import dalvinia.DalviNiaException;

public class VNCDestClientConfig extends DestClientConfig implements Serializable {
	public int vncServerPort=5900;
	public boolean guiMode;
	public boolean startVNCServer;
	public boolean onlyAnonSSL=false;
	
	public VNCDestClientConfig() {
		super();
	  destClientType=DEST_CLIENT_TYPES.VNC;
	}

	@Override
	public void checkValid() throws DalviNiaException {
		super.checkValid();

		// Accepts 1 to 65535, so 0, negatives and 65536 upward throw.
		if (vncServerPort<=0 || vncServerPort>=65536) throw new DalviNiaException("Invalid VNC server port configured (1-65535 are valid).");
	}

}
