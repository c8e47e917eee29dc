/*
 * Probes one host and port for a VNC server on a daemon thread: it connects through TimeoutSocket,
 * watches for the server's opening greeting, and publishes the outcome in volatile flags that a
 * polling caller reads.
 */
package dalvinia.destclient.vncserverdetector;

import java.io.IOException;
import java.net.Socket;

public class ServerDetectorThread extends Thread {

	private String host;
	private int port;
	private volatile boolean foundServer;
	private int connectTimeout;
	private volatile boolean finished;

	public ServerDetectorThread(String host, int port, int connectTimeout) {
		super();
		this.host = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.foundServer = false;
		setDaemon(true);
		this.finished = false;
	}
	
	public void run() {
		byte[] readBuffer = new byte[2048];
		TimeoutSocket timeoutSocket = new TimeoutSocket(host, port, connectTimeout);
		long startTime = System.currentTimeMillis();
		Socket socket = null;
		try {
			socket = timeoutSocket.open();
			
			// startTime is taken before open(), so the connect eats into the same window; with a
			// 3000 ms timeout and a 1000 ms connect, about 2000 ms remain, checked every 250 ms.
			while (System.currentTimeMillis() <= startTime+connectTimeout) {
				Thread.sleep(250);
				if (socket.getInputStream().available() > 0) {
					int readByteCount = socket.getInputStream().read(readBuffer);
					if (readByteCount > 0) {
						String dataStr = new String(readBuffer, 0, readByteCount);
						//A VNC server greets with its RFB protocol version
						if (dataStr.startsWith("RFB 00")) {
							foundServer = true;
							break;
						}
					}
					else {
						throw new IOException("Unable to read data from the socket ("+host+":"+port+")");
					}
				}
				
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (socket != null) socket.close(); // the probe's connection, whether or not a VNC server greeted
			}
			catch (IOException e) {
			}
		}
		
		// Set last, after the socket is closed; any failure above just leaves foundServer false.
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean foundVncServer() {
		return foundServer;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
}
