/*
 * Base for command-line source clients whose subclasses supply handleConnection. connectToServer
 * opens a TLS connection that requires the server certificate to match serverName. It wraps the
 * connection in buffered data streams and starts a thread that runs handleConnection and then
 * stopHandlingConnection, however it ends. The stream fields are shared between that thread and
 * callers, with send and stopHandlingConnection synchronized on the client.
 */
package dalvinia.srcclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import dalvinia.DalviNiaException;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.messages.ObjectMover;
import dalvinia.messages.SrcClientServerGreeting;
import dalvinia.server.Server;

public abstract class SrcClient extends CommandLineProcessor {
	
	public final static int GREETING_TIMEOUT_MILLIS = 30000;
	private SSLSocket sslSocket;

	DataOutputStream dos;
	DataInputStream dis;

	GenericSrcClientConfig srcClientConfig;

	volatile boolean bisThreadRunning;
	BufferedInputStream bis;
	BufferedOutputStream bos;

	Thread bisReaderThread;
	Socket srcClientSocket;
	SrcClientServer server;
	ObjectMover messageMover = new ObjectMover();

	/**
	 * Returns as soon as the handler thread is started; no greeting is sent here, and the argument
	 * supplies only connection settings and is not stored in the srcClientConfig field.
	 */
	public void connectToServer(SrcClientConfig srcClientConfig) throws DalviNiaException, IOException, ClassNotFoundException {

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

		// No read timeout, Nagle's algorithm off so small messages leave without being held back,
		// and TCP keep-alive off.
		sslSocket.setSoTimeout(0);
		sslSocket.setKeepAlive(false);
		sslSocket.setTcpNoDelay(true);

		// Buffered, so written messages reach the socket only when the stream is flushed or its
		// buffer fills.
		dos = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
		dis = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));

		startConnectionHandlerThread();

	}

	/**
	 * Credentials come from the srcClientConfig field rather than the config given to
	 * connectToServer, and go to whichever stream is passed in.
	 */
	public void sendServerGreeting(DataOutputStream dos) throws IOException {
		SrcClientServerGreeting srcClientServerGreeting = new SrcClientServerGreeting();
		srcClientServerGreeting.username = srcClientConfig.username;
		srcClientServerGreeting.password = srcClientConfig.password;
		messageMover.sendObject(dos, srcClientServerGreeting);
	}

	public void disconnectFromServer() {
		stopHandlingConnection();
	}

	abstract public void handleConnection() throws DalviNiaException, ClassNotFoundException, IOException;

	public void startConnectionHandlerThread() {
		// Any exception from handleConnection is swallowed, and the finally clears the connection
		// fields whether it returns or throws.
		class ConnectionHandlerThread extends Thread {
			@Override
			public void run() {
				try {
					handleConnection();
				} catch (Exception e) {
					// ignored, the connection is cleaned up below
				} finally {
					stopHandlingConnection();
				}
			}
		}
		ConnectionHandlerThread connectionHandlerThread = new ConnectionHandlerThread();
		connectionHandlerThread.start();
	}

	/**
	 * Nulls the stream fields and srcClientSocket, ignoring close errors, and clears
	 * bisThreadRunning and bisReaderThread; synchronized with send, so the fields are not cleared
	 * while a send holds the lock.
	 */
	public synchronized void stopHandlingConnection() {
		if (srcClientSocket != null) {
			try {
				srcClientSocket.close();
			} catch (IOException e) {
			}
			srcClientSocket = null;
		}

		if (dos != null) {
			dos = null;
			try {
				dis.close();
			} catch (Exception e) {
			}
			dis = null;
		}

		if (dis != null) {
			dis = null;
			try {
				dis.close();
			} catch (Exception e) {
			}
			dis = null;
		}

		if (bos != null) {
			bos = null;
			try {
				bis.close();
			} catch (Exception e) {
			}
			bis = null;
		}

		if (bis != null) {
			bis = null;
			try {
				bis.close();
			} catch (Exception e) {
			}
			bis = null;
		}

		bisThreadRunning = false;
		bisReaderThread = null;

	}

	/**
	 * Writes through the buffered dos under the same lock that stopHandlingConnection takes.
	 */
	public synchronized void send(Object object) throws IOException {
        messageMover.sendObject(dos, object);
	}

	public GenericSrcClientConfig getSrcClientConfig() {
		return srcClientConfig;
	}
}
