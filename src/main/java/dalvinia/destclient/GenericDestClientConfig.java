/*
 * Configuration for the generic destination client, typed GENERIC, with GUI and anonymous-only SSL
 * flags.
 */
package dalvinia.destclient;

import java.io.Serializable;

public class GenericDestClientConfig extends DestClientConfig implements Serializable {
	public boolean onlyAnonSSL=false;
	public boolean guiMode;
	
	public GenericDestClientConfig() {
		super();
	  destClientType=DEST_CLIENT_TYPES.GENERIC;
	}
}
