package dalvinia.srcclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import dalvinia.UserOutput;
import dalvinia.messages.CRC32DataMessage;
import dalvinia.messages.DataMessage;
import dalvinia.messages.DisconnectFromDestClient;

/**
 * Relays one local TCP connection through the server to srcClientConfig's destAddress:destPort on
 * the destination PC named by its pcName.
 */
public class SrcConnectionHandler extends Thread
{
	public static final int BUFFER_SIZE=16384;

	/**
	 * Source clients on other PCs may share the destination, so the numbering starts at a random
	 * point to keep their session IDs apart.
	 */
	private static final AtomicInteger LAST_SESSION_ID=new AtomicInteger(new Random().nextInt(1<<30));

	/**
	 * Held while a session is set up. The answers of the server and the destination come to
	 * whichever source connection the server paired last, so one setup runs at a time.
	 */
	private static final Object SETUP_LOCK=new Object();

	private UserOutput uo;
	private Socket socket;
	private SrcClientConfig srcClientConfig;
	private SSLConnectionHandler sslConnectionHandler;
	private int sessionID=LAST_SESSION_ID.incrementAndGet();
	private BufferedOutputStream bos;

	/**
	 * Set by closeSocket, so the end of the session it causes is not reported back to the server.
	 */
	private volatile boolean socketClosed;

	/**
	 * Set once the session is over at this end: data still in flight for it is dropped.
	 */
	private volatile boolean sessionEnded;

	public SrcConnectionHandler(UserOutput uo,Socket socket,SrcClientConfig srcClientConfig,SSLConnectionHandler sslConnectionHandler)
	{
		this.uo=uo;
		this.socket=socket;
		this.srcClientConfig=srcClientConfig;
		this.sslConnectionHandler=sslConnectionHandler;
	}

	/**
	 * Pairs this connection with the destination PC at the server, asks the destination to open
	 * its end, then sends the local socket's bytes to the server until either side closes. Its
	 * DisconnectFromDestClient is the session's last message; a session the destination is told of
	 * stays in the list until the destination's DisconnectFromDestClient.
	 */
	@Override
	public void run()
	{
		boolean destConnected=false;
		byte[] buffer=new byte[BUFFER_SIZE];
		try
		{
			socket.setTcpNoDelay(true);
			BufferedInputStream bis=new BufferedInputStream(socket.getInputStream());
			bos=new BufferedOutputStream(socket.getOutputStream());

			synchronized (SETUP_LOCK)
			{
				sslConnectionHandler.connectSrcAndDestAtServer(srcClientConfig);
				sslConnectionHandler.connectDestPCToDestServerSocket(sessionID,srcClientConfig);
			}
			destConnected=true;
			uo.info("Connected to "+srcClientConfig.destAddress+":"+srcClientConfig.destPort+" on "+srcClientConfig.pcName+" (session "+sessionID+")");

			int count;
			while ((count=bis.read(buffer))!=-1)
			{
				DataMessage dataMessage=new DataMessage();
				if (srcClientConfig.useCRC32)
				{
					CRC32 crc32=new CRC32();
					crc32.update(buffer,0,count);
					dataMessage=new CRC32DataMessage();
					((CRC32DataMessage)dataMessage).crc32=crc32.getValue();
				}
				dataMessage.sessionID=sessionID;
				dataMessage.buffer=Arrays.copyOf(buffer,count);
				sslConnectionHandler.send(dataMessage);
			}
		}
		catch (IOException e)
		{
			if (!sessionEnded)
				uo.error(e);
		}
		catch (InterruptedException e)
		{
			uo.error(e);
		}
		finally
		{
			boolean destTold=false;
			if (destConnected && !socketClosed)
			{
				DisconnectFromDestClient disconnectFromDestClient=new DisconnectFromDestClient();
				disconnectFromDestClient.sessionID=sessionID;
				try
				{
					sslConnectionHandler.send(disconnectFromDestClient);
					destTold=true;
				}
				catch (IOException e)
				{
					// The server connection is gone, so there is no one left to tell
				}
			}
			closeSocket();
			if (!destTold)
				sslConnectionHandler.removeSrcConnectionHandler(this);
			uo.info("Connection closed (session "+sessionID+")");
		}
	}

	/**
	 * Writes a block from the destination to the local socket. A CRC32DataMessage whose CRC32
	 * does not match its buffer is an IOException. A failed write ends the session.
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
				throw new IOException("CRC32 check failed on session "+sessionID+" data.");
		}
		try
		{
			bos.write(dataMessage.buffer);
			bos.flush();
		}
		catch (IOException e)
		{
			endSession();
		}
	}

	public int getSessionID()
	{
		return sessionID;
	}

	public void closeSocket()
	{
		socketClosed=true;
		endSession();
	}

	/**
	 * Closes the local socket, so this handler then tells the destination that the session is over.
	 */
	public void endSession()
	{
		sessionEnded=true;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// Nothing to do if closing fails
		}
	}
}
