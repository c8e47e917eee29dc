package dalvinia.destclient.vncserverdetector;

/**
 * Sleeps for the connect limit, then wakes open() with a timeout unless the connect has succeeded.
 */
class ConnectTimerThread extends Thread {

	long delayMS; //ms
	TimeoutSocket timeoutSocket;

	public ConnectTimerThread(long delayMS, TimeoutSocket timeoutSocket) {
		this.delayMS = delayMS;
		this.timeoutSocket = timeoutSocket;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			Thread.sleep(delayMS);
		}
		catch (InterruptedException ex) {
			//Thread.sleep interrupted
			return;
		}
		finally {
			//Signal a timeout unless the socket has connected
			if (!timeoutSocket.isConnected()) {
				timeoutSocket.notifyTimeout();
			}
		}
		return;
	}

}
