/*
 * Keeps the logged-in clients in a Vector and, when run as a thread, drops each client whose last
 * access is older than its timeout. A request counts as logged in only when its source address
 * matches a stored client and the session cookie parsed from its header equals that client's
 * cookie value; every such match refreshes lastAccessTime, which keeps the client alive. The
 * Vector is shared between the polling thread, request callers and getLoggedInClientList.
 */
package dalvinia.webserver;

import java.util.StringTokenizer;
import java.util.Vector;

public class ClientLogger 
	extends Thread
{
	Vector<Client> clientList = new Vector<Client>(0, 1);
    WebServer webServer;
	
	long pollPeriodMs = 1000;
	
	public ClientLogger(WebServer webServer)
	{
		this.webServer = webServer;
	}
	
	public void addToLoggedInClientList(String srcAddress, String username, String password, long userTimeoutMS, String cookieValue, String hash)
	{
		Client client = new Client();
		client.srcAddress = srcAddress;
		client.username = username;
		client.password = password;
		client.userTimeoutMs = userTimeoutMS;
		client.lastAccessTime = System.currentTimeMillis();
		client.cookieValue = cookieValue;
		client.hash = hash;
		
		clientList.addElement(client);
		
		// The timeout passed in is replaced by the server's configured seconds times 1000, so 600
		// seconds becomes 600000 ms.
		client.userTimeoutMs = webServer.getClientTimeoutSeconds() * 1000;
		
		webServer.log(WebServer.LOG_DEST.ACCESS_FILE, WebServer.LOG_TYPE.INFO, "Client logged in : " + client);
	}
	
	private String getCookieValue(String httpHeader)
	{
		if (httpHeader == null)
			return null;
		
		int pos = httpHeader.indexOf("Cookie:");
		if (pos != -1)
		{
			// Tokens split on ';', CR and LF after "Cookie:", so for "Cookie: id=abc; DalviNiaSession=xyz"
			// the tokens are " id=abc" and " DalviNiaSession=xyz".
			StringTokenizer strTok = new StringTokenizer(httpHeader.substring(pos + "Cookie:".length()), ";\n\r");
			while (strTok.hasMoreTokens())
			{
				// Skip the other cookies, the session cookie's value follows its name
				String cookie=strTok.nextToken().trim();
				if (cookie.startsWith(LoginHttpPostProcessor.COOKIE_NAME + "="))
				{
					// The extra 1 skips the '=', so "DalviNiaSession=xyz" yields "xyz".
					String cookieValue=cookie.substring(LoginHttpPostProcessor.COOKIE_NAME.length() + 1);
					webServer.log(WebServer.LOG_DEST.ACCESS_FILE, WebServer.LOG_TYPE.INFO, "Cookie value received from client.");
					return cookieValue;
				}
			}	
		}
		
		return null;
	}

	public boolean isClientLoggedIn(String srcAddress, String httpHeader)
	{
		if (getLoggedInClient(srcAddress, httpHeader) != null)
		{
			return true;
		}
		else
			return false;	
	}

	public Client getLoggedInClient(String srcAddress, String httpHeader)
	{
		String clientCookieValue = getCookieValue(httpHeader); 
		for (int i=0; i<clientList.size(); i++)
		{
			final Client client = clientList.elementAt(i);
			if (client.srcAddress.compareTo(srcAddress)==0)
			{
				// Both cookie values must be present, so a request without the session cookie
				// never matches, even from a known address.
				if (client.cookieValue != null && 
					clientCookieValue != null &&
					client.cookieValue.compareTo(clientCookieValue) == 0)
    			{
					// User is up and running, so update timeout making it last for maximum amount of time.
					client.lastAccessTime = System.currentTimeMillis();	
					
					return client;	
				}
			}
		}
		
    	return null;
	}	
	
	public void run()
	{
		while (webServer.isWebServerRunning())
		{
			checkClients();
			
			try
			{	
				// Any exception from sleep is ignored, so the loop stops only when
				// isWebServerRunning returns false, which it checks about once per pollPeriodMs.
				sleep(pollPeriodMs);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private void checkClients()
	{
		// First check clients, and remove any which have timed out
		final Vector<Client> clientsToRemove = new Vector<Client>(0, 1);
		for (int i=0; i<clientList.size(); i++)
		{
			final Client client = clientList.elementAt(i);
			// A client last seen at 1000 ms with a 600000 ms timeout expires once the clock passes
			// 601000.
			if (System.currentTimeMillis() > client.lastAccessTime + client.userTimeoutMs)
			{
				// User has timed out
				webServer.log(WebServer.LOG_DEST.ACCESS_FILE, WebServer.LOG_TYPE.INFO, 
							  "Client timeout. Logged off " + client);
				clientsToRemove.add(client);
			}
		}
		
		// Removal waits until the scan ends, so deleting from clientList cannot shift the indexes
		// the first loop is still using.
		for (int i=0; i<clientsToRemove.size(); i++)
		{
			clientList.remove(clientsToRemove.elementAt(i));
		}
	}
	
	public Vector<Client> getLoggedInClientList()
	{
		return clientList;
	}
}
