/*
 * Runs the blocking connect for a TimeoutSocket on its own thread and reports back through the
 * owner's shared flags, so the owner can stop waiting when its timer fires.
 */
package dalvinia.destclient.vncserverdetector;

import java.io.IOException;
import java.net.Socket;

class ConnectThread extends Thread {

	private TimeoutSocket timeoutSocket;
	private Socket socket;
	private String address;
	private int port;

	public ConnectThread(TimeoutSocket timeoutSocket, String address, int port) {
		this.timeoutSocket = timeoutSocket;
		this.address = address;
		this.port = port;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		timeoutSocket.setConnected(false);
		timeoutSocket.setTimeoutOccurred(false);
		//Make sure timeout socket is waiting
		while (!timeoutSocket.isWaiting()) {
			try {
				Thread.sleep(100);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			socket = new Socket(address, port);
			// If the timer has already fired, open() has given up, so the late socket is closed
			// and getSocket() returns null.
			if (timeoutSocket.isTimeoutOccurred()) {
				//Socket timed out	-close it
				try {
					socket.close();
					socket = null;
				}
				catch (Exception e) {
				}
				
			}
			else {
				timeoutSocket.notifyConnected();
				
			}

		}
		catch (IOException ioException) {
			timeoutSocket.setIOException(ioException);
		}

	}

	public Socket getSocket() {
		return socket;
	}

}
