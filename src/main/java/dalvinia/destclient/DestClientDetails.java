package dalvinia.destclient;

import java.io.Serializable;

/**
 * Keeps details about the connected destination client
 */
public class DestClientDetails implements Serializable
{
	/**
	 * Name to identify the destination pc.
	 */
	public String pcName;
	
	/**
	 * The dns name of the destination client.
	 */
	public String dnsName; 		
	
	/**
	 * Type of the destination client.  
	 */
	public DestClientConfig.DEST_CLIENT_TYPES destClientType=DestClientConfig.DEST_CLIENT_TYPES.UNDEFINED; 
}
