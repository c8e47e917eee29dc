package dalvinia.webserver;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * A base class for HTTP post processing classes.
 */
public abstract class HttpPostProcessor extends HttpProcessor
{
	
	public HttpPostProcessor(WebServer webServer)
	{
		super(webServer);
	}

	// Set the referring file, then check whether the post is handled
	public boolean isHandledWT(String httpHeader,
							 Hashtable<String, String> variableHashtable)
	{
		// processHttpPostWT does not set referringFile, so isHandledWT must run first for the same
		// request if subclasses read it.
		this.referringFile = getReferringFile(httpHeader);
		return isHandled(httpHeader, variableHashtable);
	}	
	
	// Process the HTTP post message.
	public HttpPostResponse processHttpPostWT(String httpHeader,
		Hashtable<String, String> variableHashtable,
		PrintStream ps)
	{
		return processHttpPost(httpHeader, variableHashtable, ps);

	}
	
	// Process the HTTP post message.
	public abstract HttpPostResponse processHttpPost(String httpHeader,
			Hashtable<String, String> variableHashtable,
			PrintStream ps);
	
	/**
	 * Decides from the header and posted variables whether this processor takes the request.
	 */
	public abstract boolean isHandled(String httpHeader,
									  Hashtable<String, String> variableHashtable);
}
