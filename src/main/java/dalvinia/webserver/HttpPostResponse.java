package dalvinia.webserver;

/**
 * The response produced from a HTTP post request.
 */

public class HttpPostResponse 
{
	public String fileContents;
	
	public HttpPostResponse()
	{
		// Starts empty rather than null, so callers can use it directly.
		fileContents="";
	}
}
