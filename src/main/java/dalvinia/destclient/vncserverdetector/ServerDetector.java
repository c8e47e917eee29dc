/*
 * Scans a run of consecutive ports on one host in parallel, one ServerDetectorThread per port,
 * then waits for all of them and reduces their results to one port number or a marker.
 * getVncServerPorts() only has results after detect() has filled the thread list.
 */
package dalvinia.destclient.vncserverdetector;

import java.util.Vector;

public class ServerDetector {

	public static int NO_SERVER_PORTS_FOUND = -1;
	/**
	 * 64 * 1024 = 65536 is one more than the highest TCP port, so it cannot collide with a real
	 * result.
	 */
	public static int MULTIPLE_SERVER_PORTS_FOUND = 1024*64;

	private String host;

	private int basePort;
	private Vector serverDetectorThreadList = new Vector();
	private int maxThreadCount = 1;
		
	private int connectTimeoutMS;

	private int vncServerPort;
	

	public ServerDetector(String host, int basePort, int portCount, int connectTimeoutMS) {
		super();
		this.host = host;
		this.basePort = basePort;
		this.connectTimeoutMS = connectTimeoutMS;
		this.maxThreadCount = portCount;
		vncServerPort = NO_SERVER_PORTS_FOUND;
	}
	
	/**
	 * Simple delay method - thread safe
	 */
	public static void Delay(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
	
		
	/**
	 * Actual detection
	 */
	public int detect() {
		ServerDetectorThread serverDetectorThread;
				
		// Ports run from basePort to basePort + portCount - 1; with basePort 5900 and portCount 3
		// the probes hit 5900, 5901 and 5902.
		for (int i=0;i<maxThreadCount;i++) {
			
			serverDetectorThread = new ServerDetectorThread(host, basePort+i, connectTimeoutMS);
			serverDetectorThreadList.addElement(serverDetectorThread);
			serverDetectorThread.start();
			
		}
		
		
		//Block until all threads have exited
		while (true) {
			// Polls every 50 ms, and the loop ends only once every probe has set its finished
			// flag.
			Delay(50);
			
			boolean finished = true;
			for (int i=0;i<serverDetectorThreadList.size();i++) {
				serverDetectorThread = (ServerDetectorThread) serverDetectorThreadList.elementAt(i);
				if (!serverDetectorThread.isFinished()) {
					finished = false;
					break;
				}
			}
			
			if (finished) {	// block until all the detector threads have finished
				Integer[] detectedVNCServerPorts = getVncServerPorts();
				// One greeting port is returned as is, several give MULTIPLE_SERVER_PORTS_FOUND,
				// and none leaves the -1 set in the constructor.
				if (detectedVNCServerPorts.length == 1) {
					vncServerPort = detectedVNCServerPorts[0].intValue();					
				}
				else if (detectedVNCServerPorts.length > 1) {
					vncServerPort = MULTIPLE_SERVER_PORTS_FOUND;
				}
				
				return vncServerPort;
			}
			
		}
		
	}
	
	
	public Integer[] getVncServerPorts() {
		ServerDetectorThread serverDetectorThread;
		int detectedVncServerCount = 0;
		for (int i=0;i<serverDetectorThreadList.size();i++) {
			serverDetectorThread = (ServerDetectorThread) serverDetectorThreadList.elementAt(i);
			if (serverDetectorThread.foundVncServer()) {
				detectedVncServerCount++;
			}
		}
		
		// Counts first, then fills an array of exactly that size; ports come out in ascending
		// order because the threads were added in port order.
		Integer[] detectedServerPorts = new Integer[detectedVncServerCount];
		detectedVncServerCount = 0;
		for (int i=0;i<serverDetectorThreadList.size();i++) {
			serverDetectorThread = (ServerDetectorThread) serverDetectorThreadList.elementAt(i);
			if (serverDetectorThread.foundVncServer()) {
				detectedServerPorts[detectedVncServerCount] = new Integer(serverDetectorThread.getPort());
				detectedVncServerCount++;
			}
		}
		
		return detectedServerPorts;
	}
	

	
}
