package dalvinia.webserver;

public class Client 
{
	/**
	 * 10*60*1000 = 600000 ms, i.e. ten minutes.
	 */
	public long DEFAULT_CLIENT_TIMEOUT=10*60*1000;

	// The IP address of the client.
	public String srcAddress;
	
	// The name of the client from entry in login form.
	public String username;   

	// The password of the client from entry in login form.
	public String password;   

	// The last time the user accessed the system.
	public long lastAccessTime; 
	
	// The length of time before user logs off automatically.
	public long userTimeoutMs = DEFAULT_CLIENT_TIMEOUT; 

	// The user cookie value. 
	public String cookieValue; 
	
	// The data hash associated with the client.
	public String hash;

	public String toString()
	{
		// The password is left out of this text because ClientLogger writes it to the access log.
		return "Client address = " + srcAddress + 
			           ", username = " + username +
					   ", cookie value = " + cookieValue +
					   ", hash=" + hash;
	}		
}
