package dalvinia.destclient.vncserverdetector;

import java.io.IOException;
import java.net.Socket;

/**
 * Marks a port as a VNC server if it sends a greeting starting with "RFB 00" within
 * connectTimeout.
 */
public class ServerDetectorThread extends Thread {

	private String host;
	private int port;
	private boolean foundServer;
	private int connectTimeout;
	private boolean finished;

	public ServerDetectorThread(String host, int port, int connectTimeout) {
		super();
		this.host = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.foundServer = false;
		// A daemon thread, so unfinished probes do not keep the JVM alive.
		setDaemon(true);
		this.finished = false;
	}
	
	public void run() {
		byte[] readBuffer = new byte[2048];
		TimeoutSocket timeoutSocket = new TimeoutSocket(host, port, connectTimeout);
		long startTime = System.currentTimeMillis();
		try {
			final Socket socket = timeoutSocket.open();
			
			// One start time bounds both the connect and the wait for the greeting, so a slow
			// connect shortens the read window.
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
