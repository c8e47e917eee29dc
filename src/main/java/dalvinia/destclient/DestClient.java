package dalvinia.destclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Timer;

import dalvinia.UserOutput;
import dalvinia.DalviNiaException;
import dalvinia.lib.cmdline.CommandLineProcessor;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DestClientErrorMessage;
import dalvinia.messages.DestClientServerGreeting;
import dalvinia.messages.DestClientServerGreetingResponse;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.messages.ObjectMover;
import dalvinia.server.Server;

/**
 * 
 *The destination client has to logon to the server to make the pc available for
 *connects. The pc name is sent to the server together with the user credentials
 *and the type of the destination client.
 *
 */
public abstract class DestClient extends CommandLineProcessor implements ActionListener
{
	protected UserOutput uo=new UserOutput();	// Output to stdout/stderr or status window
	
	SSLSocket sslSocket;						// Secure SSL socket. 
	DataInputStream dis;						// Receiving from the server
	DataOutputStream dos;						// Sending to the server
	
	/*
	 * Default encryption key. This is not very safe and may be 
	 * an issue in case of reverse engineering.
	 */
	String defaultEncryptKey=GetDefaultEncryptKey();
	
	/* 
	 * Sends keep alive messages to the server
	 * every 10 seconds.
	 */
	Timer keepAliveTimer;
	private DestClientConfig destClientConfig;
	
	/**
	 * local connection to a server socket.
	 */
	Socket socketToLocalServer;
	
	/*
	 * Allows to send and receive complete objects / messages
	 * between the connected server.
	 */
	ObjectMover messageMover=new ObjectMover();
	
	/**
	 * Keeps the list of all destination connection handlers
	 * to detect which threads need to be stopped if there is
	 * an error.
	 */
	protected Vector<DestConnectionHandler> destConnectionHandlers=new Vector<DestConnectionHandler>();

	/**
	 * Condition for handling the connection, i.e. waiting for messages 
	 * can be set to false by the inheriting client 
	 */
	volatile boolean handlingConnection;
	
	abstract public void loadAttributes();
	
	/**
	 * Create the default encryption key. It is made of the first
	 * 8 characters of the user name followed by a fixed string.
	 *  
	 * @return default encryption key
	 */
	public static String GetDefaultEncryptKey()
	{
		return (System.getProperty("user.name")+"0adjh37d").substring(0, 8);
	}

	/**
	 * Connects to server and if accepted handles all messages from the
	 * server until sending/receiving throws an exception.   
	 */

	protected void connectToServer(DestClientConfig destClientConfig) throws DalviNiaException, IOException, ClassNotFoundException 
	{
		this.destClientConfig=destClientConfig;
		
		// make sure, that if exit by exception, all opened sockets/threads are closed
		try // for stopHandlingConnection()
		{
			if (destClientConfig.allowAnonymousSSL)
				Server.EnableAnonymousCipherSuites();
			SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			
			sslSocket=(SSLSocket) sslsocketfactory.createSocket();
			SSLParameters sslParameters=sslSocket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");	// the server's certificate must name serverName
			sslSocket.setSSLParameters(sslParameters);
			if (destClientConfig.allowAnonymousSSL) // WARNING: This decrease the SSL security! 
				sslSocket.setEnabledCipherSuites(Server.ANONYMOUS_CIPHERSUITE); // Allow anonymous connection
			
			InetSocketAddress iNetSocketAddress=new InetSocketAddress(destClientConfig.serverName,destClientConfig.serverPort);
	
			sslSocket.connect(iNetSocketAddress);
			sslSocket.setSoTimeout(0);			// No receiver timeout
			sslSocket.setKeepAlive(false);		// Use our keep alive timeout
			sslSocket.setTcpNoDelay(true);		// Disable packet assembly
			
			uo.info("Connected to " + destClientConfig.serverName + ":" + destClientConfig.serverPort);
			
			dos=new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));	// Prepare IO
			dis=new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));		// Buffer data
			
			sendServerGreeting(dos);					// Send greeting to the server
			getServerGreetingResponse(dis);				// wait for response and detect if PC name already in use
			uo.info("Received Greeting response from server"); 
			
			keepAliveTimer=new Timer(Server.KEEPALIVE_MESSAGE_MILLIS,this);
			keepAliveTimer.setRepeats(true);
			keepAliveTimer.start();
			
			handleConnection();						// Handle further messages
		}
		finally
		{
			stopHandlingConnection();
		}
	}

	/**
	 * Keep the connection alive by sending a keep alive message to the server.  
	 */

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		if (sslSocket!=null)
		{
			try
			{
				send(new KeepAliveMessage());
			}
			catch (IOException ex)
			{
				// Failing to send a keep alive message is ignored
			}
			
			keepAliveTimer.restart();
		}			
	}
	
	/*
	 * This method do the authentication logon.
	 */

	public void sendServerGreeting(DataOutputStream dos) throws IOException 
	{
		DestClientServerGreeting dcsg=new DestClientServerGreeting();
		
		dcsg.username=destClientConfig.username;
		dcsg.password=destClientConfig.password;
		dcsg.pcName=destClientConfig.pcName;
		dcsg.destClientType=destClientConfig.destClientType;
		
		send(dcsg);
	}
	
	/*
	 * Wait for the greeting response and test if the name is already in use.
	 */
	
	public void getServerGreetingResponse(DataInputStream dis) throws DalviNiaException, ClassNotFoundException, IOException
	{
		Object object;
		
		do // Wait while not non-keep alive message
		{
			object=messageMover.getObject(sslSocket,dis,destClientConfig.maxMSToWaitForServerGreetingMessage);
		}
		while (object instanceof KeepAliveMessage); // Skip keep alive messages
		
		if (!(object instanceof DestClientServerGreetingResponse))
			throw new IOException("Incorrect message received, expected DestClientServerGreetingResponse, got " + object);

		DestClientServerGreetingResponse destClientServerGreetingResponse = (DestClientServerGreetingResponse) object;
	
		if (destClientServerGreetingResponse.pcNameAlreadyUsed)
			throw new DalviNiaException
				("You already have a PC connected to the server with the name '"
				+destClientConfig.pcName+"'. Please try another name.");
	}
	
	/**
	 * Provides to the server some debug information in case of any error.
	 * 
	 * @param message - Information to be send to the server, in case of any failure  
	 * @throws IOException
	 */

	public void sendErrorMessage(String message) throws IOException
	{
		DestClientErrorMessage errorMessage=new DestClientErrorMessage();
		errorMessage.message=message;
		send(errorMessage);
	}
	
	/**
	 * Send an object to the server. The method is synchronized to ensure
	 * that no two threads can access the socket output interface at the same time. 
	 * 
	 * @param object - object to be send to the server   
	 * @throws IOException 
	 */
	
	public synchronized void send(Object object) throws IOException
	{
		messageMover.sendObject(dos,object);
	}

	/**
	 * Handle all type of messages coming from the Server until handling
	 * is stopped or an exception is thrown.  
	 */

	public void handleConnection() throws DalviNiaException, ClassNotFoundException, IOException 
	{
		handlingConnection=true;
		try // for stopHandlingConnection() 
		{
			while (handlingConnection)
			{	
				Object object=messageMover.getObject(dis);
				handleObject(object);
			}
		}
		finally
		{
			stopHandlingConnection();
		}
	}

	/**
	 * Handles a single object/message received from the server. Implemented
	 * by the inheriting destination clients.
	 *  
	 * @param object - message to be handled
	 * @throws IOException
	 * @throws DalviNiaException
	 */
	
	public abstract void handleObject(Object object) throws IOException, DalviNiaException;
	
	/**
	 * Search for the connection handler with a matching session ID
	 * and close its connection. 
	 * 
	 * @param disconnectFromDestClient object including the informations which
	 * connection handler session to stop 
	 */
	
	public synchronized void closeDestConnections(DisconnectFromDestClient disconnectFromDestClient)
	{
		for (DestConnectionHandler destConnectionHandler: destConnectionHandlers)
		{
			if (destConnectionHandler.getSessionID()==disconnectFromDestClient.sessionID)
			{
				destConnectionHandler.endSession();
				
				destConnectionHandlers.remove(destConnectionHandler);
				break;
			}
		}
	}
	
	/**
	 * If there is an disconnect, stop all currently running connection handlers,
	 * stop the keep alive timer and close the connection to the server. 
	 */
	public synchronized void stopHandlingConnection()
	{
		// Handles the disconnect / stop of all connection handler which may be still active
		
		Iterator<DestConnectionHandler> it=destConnectionHandlers.iterator();
		
		while (it.hasNext())
		{
			DestConnectionHandler destConnectionHandler=it.next();
			
			destConnectionHandler.closeSocket();
			
			it.remove();
		}
		
		if (keepAliveTimer!=null)
		{
			if (keepAliveTimer.isRunning())
				keepAliveTimer.stop();
			keepAliveTimer=null;
		}
		
		if (sslSocket!=null)
		{
			try
			{
				sslSocket.close();
			}
			catch (IOException e)
			{
				// Nothing to do if closing fails
			}
			sslSocket=null;
			dos=null;
			dis=null;
		}
	}
	
/**
 * Find the right connection handler or throw an exception.
 * 
 * @param dataMessage - Message including data to be send
 * @throws IOException - Is thrown, if there is any I/O exception or if the
 * message cannot be delivered to the listening socket, because the session
 * ID is not listed in the connection handler vector.
 */
	public synchronized void sendToServer(DataMessage dataMessage) throws IOException
	{
		boolean foundSessionID=false;
		for (DestConnectionHandler destConnectionHandler: destConnectionHandlers)
		{
			if (destConnectionHandler.getSessionID()==dataMessage.sessionID)
			{
				destConnectionHandler.send(dataMessage);
				foundSessionID=true;
			}
		}
	
		if (!foundSessionID)
			throw new IOException("Could not find session ID "+dataMessage.sessionID + " to send data on.");
	}
}
