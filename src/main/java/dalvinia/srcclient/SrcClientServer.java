/*
 * Waits for one incoming TCP connection on a fixed port, then stops listening and returns the
 * accepted socket.
 */
package dalvinia.srcclient;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SrcClientServer {

	private int port;
	private ServerSocket serverSocket;

	public SrcClientServer(int port) {
		this.port = port;
	}

	public Socket waitForSocket() throws IOException, InterruptedException {
		// Opens a new listener on each call, so the method can run again after the previous
		// listener was closed.
		serverSocket = new ServerSocket(port);

		Socket socket = serverSocket.accept(); // block

		serverSocket.close();

		return socket;
	}
	
	public boolean isBound() {
		if (serverSocket == null) {
			return false;
		} else {
			return serverSocket.isBound();
		}
	}
}
