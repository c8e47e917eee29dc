/*
 * Settings of a source client with their defaults: the PC to reach, the address and port it
 * forwards to, TLS and checksum options, and the reconnect delay and reply timeouts, in
 * milliseconds.
 */
package dalvinia.srcclient;

import dalvinia.ClientConfig;

public class SrcClientConfig extends ClientConfig {

	public String pcName = "";
	public boolean expertMode;
	public boolean guiMode;
	public String destAddress = "127.0.0.1";
	public int destPort = 22;
	public String sslTrustStoreFile = "";
	public boolean autoConnect = false;
	/**
	 * At 0 or less, SSLConnectionHandler.run reconnects without pausing.
	 */
	public int reconnectToServerDelayMillis = 5000;
	public boolean allowAnonymousSSL = true;
	public boolean useCRC32 = true;
	public int greetingResponseTimeoutMillis = 30000;
	public int connectSrcAndDestAtServerResponseTimeoutMillis = 30000;
	public int connectDestPCToDestServerSocketResponseTimeoutMillis = 30000;


}
