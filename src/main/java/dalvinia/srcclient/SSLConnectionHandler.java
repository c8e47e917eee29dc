/*
 * Keeps one TLS connection from the source client to the relay server and serves it from its own
 * thread. connectToServer opens the socket and exchanges the greeting. It can also check that the
 * wanted PC is listed, and it starts the thread on first success. run then reads messages in
 * handleConnection and, whenever the connection ends, reconnects until stopHandlerThread is
 * called. Data messages go straight to the SrcConnectionHandler with the matching session ID,
 * while replies reach a caller blocked in connectSrcAndDestAtServer or
 * connectDestPCToDestServerSocket through receivedObject and this object's monitor.
 */
package dalvinia.srcclient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import dalvinia.UserOutput;
import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.DestClientConfig.DEST_CLIENT_TYPES;
import dalvinia.destclient.DestClientDetails;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ConnectSrcClientToDestClient;
import dalvinia.messages.ConnectSrcClientToDestClientV2;
import dalvinia.messages.ConnectedFromDestClient;
import dalvinia.messages.ConnectedSrcClientToDestClient;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.ErrorMessage;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.messages.ObjectMover;
import dalvinia.messages.SrcClientServerGreeting;
import dalvinia.messages.SrcClientServerGreetingResponseV2;
import dalvinia.server.Server;
import dalvinia.srcclient.gui.DestClientsPanel;

public class SSLConnectionHandler extends Thread {

	private DataOutputStream dos;
	private DataInputStream dis;

	private ObjectMover messageMover = new ObjectMover();
	/**
	 * Last message from the reader thread that is not data, keep-alive, disconnect or (with a
	 * panel set) greeting; written and read only while holding this object's monitor, and cleared
	 * by each request method before it sends.
	 */
	private Object receivedObject;

	/**
	 * Volatile because run reads it on the handler thread while stopHandlerThread clears it from
	 * another thread; it is set true only when run starts.
	 */
	private volatile boolean sslServerRunning;
	private UserOutput uo;

	private SSLSocket sslSocket;
	private SrcClientConfig srcClientConfig;
	private DestClientsPanel destClientsPanel;
	private boolean checkDestPCConnected;
	/**
	 * Shared with the creator through the constructor; the reader thread iterates over copies of
	 * it, so a session can be removed while messages are being routed.
	 */
	private Vector<SrcConnectionHandler> srcConnectionHandlers;

	private SrcClientServerGreetingResponseV2 srcClientServerGreetingResponseV2 = null;
	private DestClientConfig.DEST_CLIENT_TYPES destClientType;
	/**
	 * Taken from the greeting response; it stays 0 until a greeting arrives, and 0 counts as an
	 * old server in connectSrcAndDestAtServer.
	 */
	private double serverVersion;

	/**
	 * Only stores its arguments; nothing connects and the thread does not start until
	 * connectToServer is called.
	 */
	public SSLConnectionHandler(
			UserOutput uo,
			SrcClientConfig srcClientConfig,
			Vector<SrcConnectionHandler> srcConnectionHandlers)
	{
		this.uo = uo;
		this.srcClientConfig = srcClientConfig;
		this.srcConnectionHandlers = srcConnectionHandlers;
	}

	/**
	 * run calls this again to reconnect, which is why both arguments are kept in fields; a failed
	 * greeting or PC check closes the socket before the exception is thrown.
	 */
	public void connectToServer(boolean checkDestPCConnected, DEST_CLIENT_TYPES destClientType) throws IOException, ClassNotFoundException {
		this.checkDestPCConnected = checkDestPCConnected;
		this.destClientType = destClientType;

		uo.info_persistent("Attempting to connect to the DalviNia server (" + srcClientConfig.serverName + ":" + srcClientConfig.serverPort + ")");

		if (srcClientConfig.allowAnonymousSSL) {
			Server.EnableAnonymousCipherSuites();
		}
		SSLSocketFactory sslsocketfactory=(SSLSocketFactory) SSLSocketFactory.getDefault();
		sslSocket = (SSLSocket) sslsocketfactory.createSocket();
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS"); // the server's certificate must name serverName
		sslSocket.setSSLParameters(sslParameters);

		if (srcClientConfig.allowAnonymousSSL) {
			sslSocket.setEnabledCipherSuites(Server.ANONYMOUS_CIPHERSUITE);
		}
		InetSocketAddress iNetSocketAddress = new InetSocketAddress(srcClientConfig.serverName, srcClientConfig.serverPort);
		sslSocket.connect(iNetSocketAddress);

		uo.info("Connected");

		sslSocket.setKeepAlive(true);
		dos = new DataOutputStream(sslSocket.getOutputStream());
		dis = new DataInputStream(sslSocket.getInputStream());
		
		// Cleared so a response from an earlier connection cannot pass the PC check on this one.
		srcClientServerGreetingResponseV2 = null;

		// Start of the greeting round trip; the two log lines below print the milliseconds elapsed
		// since it.
		long startTime = System.currentTimeMillis();
		
		uo.info("Sending server greeting");
		
		try {
			sendServerGreeting();

			uo.info_persistent("Waiting for server response (t=" + (System.currentTimeMillis() - startTime) + ")");		

			getSrcClientServerGreetingResponse();
		} catch (IOException e) {
			stopHandlingConnection(); // a failed greeting leaves no connection open
			throw e;
		}

		uo.info_persistent("Received response from server (t=" + (System.currentTimeMillis() - startTime) + ")");		

		// Example: with destClientType GENERIC and pcName "lab", only an entry named "lab" of type
		// GENERIC counts, while UNDEFINED accepts an entry named "lab" of any type; a requested
		// type other than the four tested here never matches.
		if (checkDestPCConnected) {
			boolean found = false;
			
			for (DestClientDetails destClientDetails : srcClientServerGreetingResponseV2.destClientsDetails) {
				boolean namesMatch = destClientDetails.pcName.equals(srcClientConfig.pcName);
				
				if ((destClientType == DEST_CLIENT_TYPES.UNDEFINED) 
						&& namesMatch)
				{
					found = true;
					break;
				}
				
				if ((destClientType == DEST_CLIENT_TYPES.VNC) 
						&& (destClientDetails.destClientType == DEST_CLIENT_TYPES.VNC) 
						&& namesMatch) 
				{
					found = true;
					break;
				}

				if ((destClientType == DEST_CLIENT_TYPES.GENERIC) 
						&& (destClientDetails.destClientType == DEST_CLIENT_TYPES.GENERIC) 
						&& namesMatch)
				{
					found = true;
					break;
				}
				
				if ((destClientType == DEST_CLIENT_TYPES.FILE_TRANSFER) 
						&& (destClientDetails.destClientType == DEST_CLIENT_TYPES.FILE_TRANSFER) 
						&& namesMatch)
				{
					found = true;
					break;
				}
						
			}
			
			if (!found) {
				stopHandlingConnection();
				throw new IOException("The PC, " + srcClientConfig.pcName + " is not connected to the " + Server.PROGRAM_NAME + " server");
			}
		}

		// started only once the PC is found, so a failed first connect leaves no thread behind
		if (getState() == State.NEW) {
			start();
		}
	}

	public void sendServerGreeting() throws IOException {
		SrcClientServerGreeting scsg = new SrcClientServerGreeting();
		scsg.username = srcClientConfig.username;
		scsg.password = srcClientConfig.password;
		send(scsg);
	}

	/**
	 * Reads the reply on the calling thread, while no reader loop is reading this connection: the
	 * first call comes before start, and run calls connectToServer only between connections.
	 */
	private synchronized void getSrcClientServerGreetingResponse() throws IOException {

		Object object;
		while (true) {
			// Keep-alives are skipped; the socket and greetingResponseTimeoutMillis are passed to
			// the mover to limit the wait.
			object = messageMover.getObject(sslSocket, dis, srcClientConfig.greetingResponseTimeoutMillis);

			if (object instanceof KeepAliveMessage) {
				continue;
			}

			break;
		}

		// only the V2 greeting response is accepted; it carries the connected dest clients
		if (object instanceof SrcClientServerGreetingResponseV2) {
			srcClientServerGreetingResponseV2 = (SrcClientServerGreetingResponseV2) object;
			if (destClientsPanel != null && srcClientServerGreetingResponseV2 != null) {
				destClientsPanel.setDestClientsDetails(srcClientServerGreetingResponseV2.destClientsDetails);
			}

			// Example: a server reporting 4.1 while Server.VERSION is higher gets an upgrade
			// warning; an equal or newer server gets only an info line.
			this.serverVersion = srcClientServerGreetingResponseV2.serverVersion;
			double latestVersion = Server.VERSION;

			// some feedback for the user on what version is installed
			if (srcClientServerGreetingResponseV2.serverVersion < latestVersion) {
				uo.warning(sslSocket.getRemoteSocketAddress() + " needs to be upgraded (" + srcClientServerGreetingResponseV2.serverVersion
						+ " -> " + latestVersion + ")");				
			} else {
				uo.info("No upgrade required (" + sslSocket.getRemoteSocketAddress() + " has V" + latestVersion
						+ " installed)");				
			}
			
		} else {
			// Any other first message ends the attempt; connectToServer then closes the socket and
			// rethrows.
			throw new IOException("Incorrect message received, expected SrcClientServerGreetingResponse, got " + object);
		}
	}

	/**
	 * Synchronized so messages written from different threads do not interleave; a request method
	 * blocked in wait has released the monitor, so sends still go out while it waits.
	 */
	public synchronized void send(Object object) throws IOException {
		messageMover.sendObject(dos, object);
	}

	@Override
	public void run() {
		sslServerRunning = true;

		while (true) {

			if (!sslServerRunning) {
				break;
			}

			try {
				// Returns normally only when sslSocket is already null; otherwise it ends with the
				// exception from a failed read or from routing data.
				handleConnection();
			} catch (Exception e) {
				// A stop closes the socket under the reader, and the resulting exception is not
				// reported as an error.
				if (sslServerRunning) {
					uo.error(e);
				}
			} finally {

				// Closing here also wakes any caller waiting for a reply, which then fails instead
				// of waiting out its timeout.
				stopHandlingConnection();

				boolean connected = false;

				try {
					// Retries every reconnectToServerDelayMillis until a connect succeeds or the
					// handler is stopped; with a delay of 0 or less it retries without pausing.
					while (!connected && sslServerRunning) {
						if (srcClientConfig.reconnectToServerDelayMillis > 0) {
							uo.info("Waiting " + srcClientConfig.reconnectToServerDelayMillis + " milliseconds before attempting to reconnect to the server.");
							Thread.sleep(srcClientConfig.reconnectToServerDelayMillis);
						}

						try {
							connectToServer(checkDestPCConnected,destClientType);
							connected = true;
						} catch (IOException e) {
							// keep retrying
						}
					}
				} catch (Exception e) {
					// An interrupted sleep or a non-IO failure ends the retry loop; the outer loop
					// then calls handleConnection with no socket, which returns at once and leads
					// back to reconnecting.
					uo.error(e);
				}
			}
		}
		// closes a connection that a reconnect opened while the handler was being stopped
		stopHandlingConnection();
	}

	/**
	 * Closes the connection to the server for good: the handler does not reconnect.
	 */
	public void stopHandlerThread() {
		sslServerRunning = false;
		// Closing the socket makes the reader thread's blocked read fail, so run sees the cleared
		// flag and leaves its loop.
		stopHandlingConnection();
	}

	/**
	 * Can be called repeatedly; once the socket is gone it only notifies. Being synchronized, it
	 * does not clear the streams while send holds the monitor.
	 */
	public synchronized void stopHandlingConnection() {
		if (sslSocket != null) {
			try {
				sslSocket.close();
			} catch (IOException e) {
			}
			sslSocket = null;
			dos = null;
			dis = null;
		}
		notifyAll(); // a thread waiting for an answer learns that none comes on this connection
	}

	/**
	 * Loops until sslSocket is cleared or a read or routing step throws; run then closes the
	 * connection and reconnects.
	 */
	private void handleConnection() throws IOException {

		while (sslSocket != null) {
			// only the objects that wake the waiting threads go to receivedObject, so data that
			// follows an answer at once cannot replace it before the waiting thread reads it
			Object object = messageMover.getObject(dis);

			if (object instanceof DataMessage) {
				// An unknown session ID makes this throw, which ends the whole connection.
				sendDataToSrcConnectionHandler((DataMessage)object);
				continue; // data messages don't wake the waiting threads
			}

			else if (object instanceof SrcClientServerGreetingResponseV2 && destClientsPanel != null) {
				srcClientServerGreetingResponseV2 = (SrcClientServerGreetingResponseV2) object;
				destClientsPanel.setDestClientsDetails(srcClientServerGreetingResponseV2.destClientsDetails);
				continue;
			}

			else if (object instanceof KeepAliveMessage) {
				// nothing to do
				continue;
			}

			else if (object instanceof DisconnectFromDestClient) {
				// the destination closed its end of the session, or answers this end's close
				for (SrcConnectionHandler srcConnectionHandler : new Vector<SrcConnectionHandler>(srcConnectionHandlers)) {
					if (srcConnectionHandler.getSessionID() == ((DisconnectFromDestClient) object).sessionID) {
						srcConnectionHandler.endSession();
						removeSrcConnectionHandler(srcConnectionHandler);
					}
				}
				continue;
			}
			
			// Any other message, including an unexpected one, replaces the previous reply and
			// wakes all waiters, each of which checks its type.
			synchronized (this) {
				receivedObject = object;
				notifyAll(); // tell any waiting threads that they might have work to do
			}
		}
	}

	/**
	 * Scans a copy of the list and passes the message to the first handler with the same session
	 * ID; an unmatched ID throws, which ends the connection in handleConnection.
	 */
	public void sendDataToSrcConnectionHandler(DataMessage dataMessage) throws IOException {
		boolean foundSessionID = false;

		for (SrcConnectionHandler srcConnectionHandler : new Vector<SrcConnectionHandler>(srcConnectionHandlers)) {
			if (srcConnectionHandler.getSessionID() == dataMessage.sessionID) {
				srcConnectionHandler.send(dataMessage);
				foundSessionID = true;
				break;
			}
		}

		if (!foundSessionID) {
			throw new IOException("SRC Could not find session ID " + dataMessage.sessionID + " to send data on.");
		}
	}

	/**
	 * Locks this handler, while the reader thread iterates over copies of the list instead of
	 * taking this lock.
	 */
	public synchronized void addSrcConnectionHandler(SrcConnectionHandler srcConnectionHandler) {
		srcConnectionHandlers.add(srcConnectionHandler);
	}

	public synchronized void removeSrcConnectionHandler(SrcConnectionHandler srcConnectionHandler) {
		srcConnectionHandlers.remove(srcConnectionHandler);
	}

	/**
	 * wait releases the monitor so the reader thread can store the answer. Example: serverVersion
	 * 0 (no greeting yet) or 4.15 sends the older message without a type, while 4.2 sends V2 with
	 * the configured type; UNDEFINED leaves the V2 type at its default.
	 */
	public synchronized void connectSrcAndDestAtServer(SrcClientConfig srcClientConfig) throws IOException, InterruptedException
	{
		receivedObject = null; // the answer to an earlier request is none to this one
		if (serverVersion <= 4.15) {
			ConnectSrcClientToDestClient messageObj = new ConnectSrcClientToDestClient();
			messageObj.username = srcClientConfig.username;
			messageObj.password = srcClientConfig.password;
			messageObj.pcName = srcClientConfig.pcName;
			send(messageObj);			
		} else {
			ConnectSrcClientToDestClientV2 messageObj = new ConnectSrcClientToDestClientV2();
			messageObj.username = srcClientConfig.username;
			messageObj.password = srcClientConfig.password;
			messageObj.pcName = srcClientConfig.pcName;
			if (this.destClientType == DEST_CLIENT_TYPES.VNC) {
				messageObj.destClientType = DEST_CLIENT_TYPES.VNC;				
			} else if (this.destClientType == DEST_CLIENT_TYPES.FILE_TRANSFER) {
				messageObj.destClientType = DEST_CLIENT_TYPES.FILE_TRANSFER;				
			} else if (this.destClientType == DEST_CLIENT_TYPES.GENERIC) {
				messageObj.destClientType = DEST_CLIENT_TYPES.GENERIC;				
			}
			send(messageObj);						
		} 

		// The read timeout applies to the socket's reads while this request is pending and is
		// reset to 0 only on success.
		sslSocket.setSoTimeout(srcClientConfig.connectSrcAndDestAtServerResponseTimeoutMillis);
		
		// A reply of another type sends the loop back to waiting, for example a
		// ConnectedFromDestClient arriving here waits again up to the full timeout; a wake with no
		// reply, from a timeout or stopHandlingConnection, ends it.
		while (sslSocket != null) {
			wait(srcClientConfig.connectSrcAndDestAtServerResponseTimeoutMillis);

			if (receivedObject instanceof ConnectedSrcClientToDestClient) {
				sslSocket.setSoTimeout(0);
				return;
			} else if (receivedObject instanceof ErrorMessage) {
				ErrorMessage errorMessage = (ErrorMessage) receivedObject;
				throw new IOException(errorMessage.message);
			} else if (receivedObject == null) {
				break; // no answer in time
			}
		}
		throw new IOException("No answer from the DalviNia server to the connect to " + srcClientConfig.pcName);
	}

	/**
	 * Same wait protocol as connectSrcAndDestAtServer with ConnectedFromDestClient as the answer;
	 * it must carry this sessionID, otherwise the method throws at once instead of waiting on.
	 */
	public synchronized void connectDestPCToDestServerSocket(int sessionID, SrcClientConfig srcClientConfig) throws IOException, InterruptedException {
		receivedObject = null; // the answer to an earlier request is none to this one
		ConnectFromDestClient messageObj = new ConnectFromDestClient();
		messageObj.useCRC32 = srcClientConfig.useCRC32;
		messageObj.sessionID = sessionID;
		messageObj.destAddress = srcClientConfig.destAddress;
		messageObj.destPort = srcClientConfig.destPort;
		send(messageObj);

		sslSocket.setSoTimeout(srcClientConfig.connectDestPCToDestServerSocketResponseTimeoutMillis);
		
		while (sslSocket != null) {
			wait(srcClientConfig.connectDestPCToDestServerSocketResponseTimeoutMillis);

			if (receivedObject instanceof ConnectedFromDestClient) {
				ConnectedFromDestClient connectedFromDestClient = (ConnectedFromDestClient) receivedObject;
				if (connectedFromDestClient.sessionID == sessionID) {
					sslSocket.setSoTimeout(0);
					return;
				}
				throw new IOException("Received the incorrect session ID when connecting from the destination PC (was "
						+ connectedFromDestClient.sessionID + ", expected " + sessionID + ")");
			}
			if (receivedObject instanceof ErrorMessage) {
				ErrorMessage errorMessage = (ErrorMessage) receivedObject;
				throw new IOException(errorMessage.message);
			}
			if (receivedObject == null) {
				break; // no answer in time
			}
		}
		throw new IOException("No answer from " + srcClientConfig.pcName + " to the connect to " + srcClientConfig.destAddress + ":" + srcClientConfig.destPort);
	}

	/**
	 * The greeting read in connectToServer fills the panel only if it is already set; while it is
	 * null, greeting responses the reader thread receives go to receivedObject instead.
	 */
	public void setDestClientsPanel(DestClientsPanel destClientsPanel) {
		this.destClientsPanel = destClientsPanel;
	}
}
