package dalvinia.webserver;

import java.io.File;

/**
 * An interface to be implemented by HTTP get listening classes.
 */
public interface HttpGetListenerInterface 
{
	// Process the HTTP get message.
	public abstract void httpGet(String httpHeader, 
						File referringFile);	
}
