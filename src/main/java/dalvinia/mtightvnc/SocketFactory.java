package dalvinia.mtightvnc;

import java.applet.Applet;
import java.io.IOException;
import java.net.Socket;

/**
 * Builds the socket for a viewer connection, either from an applet or from command-line arguments.
 */
public interface SocketFactory {

	// Either throw an exception, or return a valid socket.
	public Socket createSocket(String host, int port, Applet applet) throws IOException;
	
	public Socket createSocket(String host, int port, String[] args) throws IOException;
}
