package dalvinia.webserver;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Set;

/**
 * Example HTTP POST Processor. This is just a framework that gets the
 * HTTP POST data, logs it and returns a simple response to the browser.
 * 
 */
class MyHttpPostProcessor extends HttpPostProcessor {

	/**
	 * Constructor
	 * 
	 * @param webServer
	 *            The WebServer object of the main web server.
	 */
	public MyHttpPostProcessor(WebServer webServer) {
		// The constructor only hands the server to the base class.
		super(webServer);
	}

	/**
	 * This will process a HTTP POST message and return a response. The example
	 * module here does nothing really exciting. It just returns a very simple
	 * response.
	 * 
	 * @param httpHeader
	 *            The webservers HTTP Post Header.
	 * @param variableHashtable
	 *            The Hashtable containing all the variable/value pairs of the
	 *            HTTP POST.
	 * @param ps
	 *            The response is written to this PrintStream.
	 */
	@Override
	public HttpPostResponse processHttpPost(String httpHeader, 
			Hashtable<String, String> variableHashtable,
			PrintStream ps) {
		HttpPostResponse httpPostResponse = new HttpPostResponse();
		
		// Everything is logged only to the all-in-one log file, with one DEBUG line for the header
		// and one per POST variable.
		webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, "processHttpPost");
		webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, "httpHeader=" + httpHeader);
		Set<String> keys = variableHashtable.keySet();
		for (String key: keys) {
			webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.DEBUG, key + "=" + variableHashtable.get(key));
		}
		
		// we could do anything here, but for the moment we will just return a very plain response.
		ps.println("THIS IS A RESPONSE");
		// The response object is returned in its default state. The only body text is what was
		// printed to ps above.
		return httpPostResponse;
	}

	/**
	 * This is used to determine which HTTP POST processor handles a
	 * particular HTTP POST.
	 * 
	 * @param httpHeader
	 *            The HTTP POST header.
	 * @param variableHashtable
	 *            The HTTP POST data as a Hashtable containing the variable
	 *            names/values.
	 * @return true if this is handled by this object.
	 */
	@Override
	public boolean isHandled(String httpHeader,
			Hashtable<String, String> variableHashtable) {
		// return true, this handles all requests. If you wanted to specify a
		// certain HTTP POST then some logic here will determine which type to
		// handle.
		return true;
	}
}
