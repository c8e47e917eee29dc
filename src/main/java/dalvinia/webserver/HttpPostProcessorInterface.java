package dalvinia.webserver;

import java.util.Hashtable;

/**
 * An interface to be implemented by HTTP post processing classes.
 */
public interface HttpPostProcessorInterface 
{
	// Check whether this processor handles the post.
	public boolean isHandled(Hashtable<String, String> variableHashtable);

	// Process the HTTP post message.
	public HttpPostResponse processHttpPost(Hashtable<String, String> variableHashtable);
	
}
