package dalvinia.srcclient;

/**
 * Configuration class for the VNC source client.
 */
public class VNCSrcClientConfig extends SrcClientConfig {
	public boolean onlyAnonSSL = false;
	public int guiXPos = -1, guiYPos = -1; 
	public int guiWidth = 500, guiHeight = 450;
}
