package dalvinia.webserver;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Takes the post of the login form (login.html). A username and password of one of the server's
 * valid clients start a session: it is registered with the ClientLogger, its cookie is set and the
 * browser is sent on to the page it came from. Any other pair gets the login failed page.
 */
public class LoginHttpPostProcessor extends HttpPostProcessor implements HttpConstants {
	public static final String USERNAME_FIELD = "username";
	public static final String PASSWORD_FIELD = "password";
	public static final String COOKIE_NAME = "DalviNiaSession";

	private SecureRandom random = new SecureRandom();

	public LoginHttpPostProcessor(WebServer webServer) {
		super(webServer);
	}

	@Override
	public boolean isHandled(String httpHeader, Hashtable<String, String> variableHashtable) {
		return variableHashtable.containsKey(USERNAME_FIELD) && variableHashtable.containsKey(PASSWORD_FIELD);
	}

	@Override
	public HttpPostResponse processHttpPost(String httpHeader, Hashtable<String, String> variableHashtable, PrintStream ps) {
		HttpPostResponse httpPostResponse = new HttpPostResponse();
		String username = variableHashtable.get(USERNAME_FIELD);
		String password = variableHashtable.get(PASSWORD_FIELD);
		String srcAddress = WorkerThread.SRC_ADDRESS.get();
		for (Client client : webServer.getValidClientList()) {
			if (username.equals(client.username) && password.equals(client.password)) {
				String cookieValue = new BigInteger(130, random).toString(32);
				webServer.getClientLogger().addToLoggedInClientList(srcAddress, username, password,
						webServer.getClientTimeoutSeconds() * 1000L, cookieValue, null);
				ps.print("HTTP/1.0 " + HTTP_FOUND + "\r\nSet-Cookie: " + COOKIE_NAME + "=" + cookieValue
						+ "; Path=/\r\nLocation: " + getReferer(httpHeader) + "\r\nContent-Length: 0\r\n\r\n");
				return httpPostResponse;
			}
		}
		webServer.log(WebServer.LOG_DEST.ACCESS_FILE, WebServer.LOG_TYPE.WARNING, "Login failed for username " + username + " from " + srcAddress);
		try {
			httpPostResponse.fileContents = getFileContents(webServer.getRootDir().getPath(), LOGIN_FAILED_FILE, false);
		} catch (IOException e) {
			httpPostResponse.fileContents = "Login failed.";
		}
		return httpPostResponse;
	}
}
