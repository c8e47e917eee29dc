package dalvinia.destclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.CRC32;

import dalvinia.UserOutput;
import dalvinia.messages.CRC32DataMessage;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DisconnectFromDestClient;

/**
 * Relays one session between the local TCP service that the ConnectFromDestClient message names
 * (destAddress:destPort) and the server: what the service sends goes to the server as
 * DataMessages, what the server sends is written to the service.
 */
public class DestConnectionHandler extends Thread
{
	public static final int BUFFER_SIZE=16384;

	private UserOutput uo;
	private ConnectFromDestClient connectFromDestClient;
	private DestClient destClient;
	private LocalServerConnections localServerConnections=new LocalServerConnections();

	/**
	 * Set by closeSocket, so the end of the session it causes is not reported back to the server.
	 */
	private volatile boolean socketClosed;

	/**
	 * Set once the session is over at this end: data still in flight for it is dropped.
	 */
	private volatile boolean sessionEnded;

	public DestConnectionHandler(UserOutput uo,ConnectFromDestClient connectFromDestClient,DestClient destClient)
	{
		this.uo=uo;
		this.connectFromDestClient=connectFromDestClient;
		this.destClient=destClient;
	}

	/**
	 * Opens the TCP connection to destAddress:destPort.
	 */
	public void connect() throws IOException
	{
		Socket socket=new Socket(connectFromDestClient.destAddress,connectFromDestClient.destPort);
		socket.setTcpNoDelay(true);
		localServerConnections.socket=socket;
		localServerConnections.bis=new BufferedInputStream(socket.getInputStream());
		localServerConnections.bos=new BufferedOutputStream(socket.getOutputStream());
		uo.info("Connected to "+connectFromDestClient.destAddress+":"+connectFromDestClient.destPort+" (session "+getSessionID()+")");
	}

	/**
	 * Sends each block read from the local service to the server. At the end of the stream, or of
	 * the session, the server is told with DisconnectFromDestClient, the session's last message;
	 * this handler leaves the dest client's list at the source's DisconnectFromDestClient.
	 */
	@Override
	public void run()
	{
		byte[] buffer=new byte[BUFFER_SIZE];
		try
		{
			int count;
			while ((count=localServerConnections.bis.read(buffer))!=-1)
			{
				DataMessage dataMessage=new DataMessage();
				if (connectFromDestClient.useCRC32)
				{
					CRC32 crc32=new CRC32();
					crc32.update(buffer,0,count);
					dataMessage=new CRC32DataMessage();
					((CRC32DataMessage)dataMessage).crc32=crc32.getValue();
				}
				dataMessage.sessionID=getSessionID();
				dataMessage.buffer=Arrays.copyOf(buffer,count);
				destClient.send(dataMessage);
			}
		}
		catch (IOException e)
		{
			if (!sessionEnded)
				uo.error(e);
		}
		finally
		{
			if (!socketClosed)
			{
				closeSocket();
				DisconnectFromDestClient disconnectFromDestClient=new DisconnectFromDestClient();
				disconnectFromDestClient.sessionID=getSessionID();
				try
				{
					destClient.send(disconnectFromDestClient);
				}
				catch (IOException e)
				{
					// The server connection is gone, so there is no one left to tell
				}
			}
			uo.info("Disconnected from "+connectFromDestClient.destAddress+":"+connectFromDestClient.destPort+" (session "+getSessionID()+")");
		}
	}

	/**
	 * Writes a block from the server to the local service. A CRC32DataMessage whose CRC32 does not
	 * match its buffer is an IOException. A failed write ends the session.
	 */
	public void send(DataMessage dataMessage) throws IOException
	{
		if (sessionEnded)
			return;
		if (dataMessage instanceof CRC32DataMessage)
		{
			CRC32 crc32=new CRC32();
			crc32.update(dataMessage.buffer);
			if (crc32.getValue()!=((CRC32DataMessage)dataMessage).crc32)
				throw new IOException("CRC32 check failed on session "+getSessionID()+" data.");
		}
		try
		{
			localServerConnections.bos.write(dataMessage.buffer);
			localServerConnections.bos.flush();
		}
		catch (IOException e)
		{
			endSession();
		}
	}

	public int getSessionID()
	{
		return connectFromDestClient.sessionID;
	}

	public void closeSocket()
	{
		socketClosed=true;
		endSession();
	}

	/**
	 * Closes the local connection, so this handler then tells the server that the session is over.
	 */
	public void endSession()
	{
		sessionEnded=true;
		if (localServerConnections.socket!=null)
		{
			try
			{
				localServerConnections.socket.close();
			}
			catch (IOException e)
			{
				// Nothing to do if closing fails
			}
		}
	}
}
