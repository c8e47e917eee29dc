package dalvinia.webserver;

import java.io.File;

/**
 * A base class for HTTP get processing classes.
 */
public abstract class HttpGetProcessor 
	extends HttpProcessor
{
	public HttpGetProcessor(WebServer webServer)
	{
		// HttpProcessor keeps the server for file cache and root directory lookups.
		super(webServer);
	}
	
	// Process the HTTP get message.
	public abstract void httpGet(String httpHeader, 
								 File referringFile);	
}
