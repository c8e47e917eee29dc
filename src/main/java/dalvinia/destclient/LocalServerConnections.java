/*
 * Holder that groups a socket with its buffered input and output streams and has no logic of its
 * own.
 */
package dalvinia.destclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

public class LocalServerConnections {
	public Socket socket;
	public BufferedInputStream bis;
	public BufferedOutputStream bos;
}
