/*
 * Turns the relay's message objects into bytes on a DataOutputStream and back. sendObject finds
 * the message's class by instanceof tests, writes its type byte and fields, then flushes;
 * getObject reads the type byte and switches on it to read the same fields in the same order into
 * a new object. Both sides share the private helpers, so any change to a field's order or encoding
 * must be made in both branches at once. The lock on sendObject is held per call; getObject takes
 * no lock, and its timed overload changes the socket's read timeout for one message only.
 */
package dalvinia.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.DestClientDetails;

/**
 * Writes and reads this package's messages on the relay's streams. Each message starts with its
 * type byte, then its fields in declaration order. A string or byte array is an int length (-1 for
 * null) and its bytes (UTF-8 for strings); an enum is the string of its name.
 */
public class ObjectMover
{
	/**
	 * These are the type bytes on the wire, so both ends must use the same values; never renumber
	 * or reuse one.
	 */
	public static final byte DataMessageID=1;
	public static final byte CRC32DataMessageID=2;
	public static final byte ConnectFromDestClientID=3;
	public static final byte ConnectedFromDestClientID=4;
	public static final byte DisconnectFromDestClientID=5;
	public static final byte ConnectSrcClientToDestClientID=6;
	public static final byte ConnectSrcClientToDestClientV2ID=7;
	public static final byte ConnectedSrcClientToDestClientID=8;
	public static final byte DisconnectSrcClientFromDestClientID=9;
	public static final byte ConnectedMessageID=10;
	public static final byte DisconnectedMessageID=11;
	public static final byte ErrorMessageID=12;
	public static final byte DestClientErrorMessageID=13;
	public static final byte DestClientServerGreetingID=14;
	public static final byte DestClientServerGreetingResponseID=15;
	public static final byte SrcClientServerGreetingID=16;
	public static final byte SrcClientServerGreetingResponseV2ID=17;
	public static final byte KeepAliveMessageID=18;
	public static final byte SimpleCommandObjectID=19;

	/**
	 * Synchronized so threads sharing this mover cannot interleave the bytes of their messages.
	 * Each message is flushed as soon as it is written. A closed connection's null stream is an
	 * IOException, as a closed stream's write is.
	 */
	public synchronized void sendObject(DataOutputStream dos,Object o) throws IOException
	{
		if( dos == null )
			throw new IOException("Connection closed");
		// The CRC32 test must come before the DataMessage test: an object that is an instance of
		// both is then sent with its checksum and the CRC32 type byte.
		if( o instanceof CRC32DataMessage )
		{
			CRC32DataMessage m=(CRC32DataMessage)o;
			dos.writeByte(CRC32DataMessageID);
			dos.writeInt(m.sessionID);
			// The buffer goes between the session ID and the checksum; getObject reads the long
			// only after all of the buffer's bytes.
			WriteBytes(dos,m.buffer);
			dos.writeLong(m.crc32);
		}
		else if( o instanceof DataMessage )
		{
			DataMessage m=(DataMessage)o;
			dos.writeByte(DataMessageID);
			dos.writeInt(m.sessionID);
			WriteBytes(dos,m.buffer);
		}
		else if( o instanceof ConnectFromDestClient )
		{
			ConnectFromDestClient m=(ConnectFromDestClient)o;
			dos.writeByte(ConnectFromDestClientID);
			dos.writeInt(m.sessionID);
			WriteString(dos,m.destAddress);
			dos.writeInt(m.destPort);
			// writeBoolean writes one byte, 1 for true and 0 for false.
			dos.writeBoolean(m.useCRC32);
		}
		else if( o instanceof ConnectedFromDestClient )
		{
			dos.writeByte(ConnectedFromDestClientID);
			dos.writeInt(((ConnectedFromDestClient)o).sessionID);
		}
		else if( o instanceof DisconnectFromDestClient )
		{
			dos.writeByte(DisconnectFromDestClientID);
			dos.writeInt(((DisconnectFromDestClient)o).sessionID);
		}
		else if( o instanceof ConnectSrcClientToDestClient )
		{
			ConnectSrcClientToDestClient m=(ConnectSrcClientToDestClient)o;
			dos.writeByte(ConnectSrcClientToDestClientID);
			// The order username, password, pcName is the order getObject's matching case reads
			// them in; swapping two here would swap them at the receiver without any error.
			WriteStrings(dos,m.username,m.password,m.pcName);
		}
		else if( o instanceof ConnectSrcClientToDestClientV2 )
		{
			ConnectSrcClientToDestClientV2 m=(ConnectSrcClientToDestClientV2)o;
			dos.writeByte(ConnectSrcClientToDestClientV2ID);
			WriteStrings(dos,m.username,m.password,m.pcName);
			WriteType(dos,m.destClientType);
		}
		else if( o instanceof ConnectedSrcClientToDestClient )
		{
			// This message has no fields, so the type byte is its whole encoding.
			dos.writeByte(ConnectedSrcClientToDestClientID);
		}
		else if( o instanceof DisconnectSrcClientFromDestClient )
		{
			DisconnectSrcClientFromDestClient m=(DisconnectSrcClientFromDestClient)o;
			dos.writeByte(DisconnectSrcClientFromDestClientID);
			WriteStrings(dos,m.username,m.password,m.pcName);
		}
		else if( o instanceof ConnectedMessage )
		{
			dos.writeByte(ConnectedMessageID);
			WriteString(dos,((ConnectedMessage)o).message);
		}
		else if( o instanceof DisconnectedMessage )
		{
			dos.writeByte(DisconnectedMessageID);
			WriteString(dos,((DisconnectedMessage)o).message);
		}
		else if( o instanceof ErrorMessage )
		{
			dos.writeByte(ErrorMessageID);
			WriteString(dos,((ErrorMessage)o).message);
		}
		else if( o instanceof DestClientErrorMessage )
		{
			dos.writeByte(DestClientErrorMessageID);
			WriteString(dos,((DestClientErrorMessage)o).message);
		}
		else if( o instanceof DestClientServerGreeting )
		{
			DestClientServerGreeting m=(DestClientServerGreeting)o;
			dos.writeByte(DestClientServerGreetingID);
			WriteStrings(dos,m.username,m.password,m.pcName);
			WriteType(dos,m.destClientType);
		}
		else if( o instanceof DestClientServerGreetingResponse )
		{
			dos.writeByte(DestClientServerGreetingResponseID);
			dos.writeBoolean(((DestClientServerGreetingResponse)o).pcNameAlreadyUsed);
		}
		else if( o instanceof SrcClientServerGreeting )
		{
			SrcClientServerGreeting m=(SrcClientServerGreeting)o;
			dos.writeByte(SrcClientServerGreetingID);
			WriteStrings(dos,m.username,m.password);
		}
		else if( o instanceof SrcClientServerGreetingResponseV2 )
		{
			SrcClientServerGreetingResponseV2 m=(SrcClientServerGreetingResponseV2)o;
			dos.writeByte(SrcClientServerGreetingResponseV2ID);
			dos.writeDouble(m.serverVersion);
			// -1 stands for a null list
			dos.writeInt(m.destClientsDetails == null ? -1 : m.destClientsDetails.size());
			// Each entry is pcName, dnsName, then the type name, with no separator; the count
			// written above is the only framing.
			if( m.destClientsDetails != null )
			{
				for( DestClientDetails d:m.destClientsDetails )
				{
					WriteStrings(dos,d.pcName,d.dnsName);
					WriteType(dos,d.destClientType);
				}
			}
		}
		else if( o instanceof KeepAliveMessage )
		{
			dos.writeByte(KeepAliveMessageID);
		}
		else if( o instanceof SimpleCommandObject )
		{
			dos.writeByte(SimpleCommandObjectID);
			dos.writeInt(((SimpleCommandObject)o).command);
		}
		else
		{
			// No branch has written anything for an unknown object, so the stream is left at a
			// message boundary and nothing is flushed.
			throw new IOException("SendObject: Request to send unknown object type ("+o+")");
		}

		// One flush after the last field, so the buffered bytes of a message go out together
		// rather than field by field.
		dos.flush();
	}

	/**
	 * Fails with SocketTimeoutException if a read blocks longer than timeoutMS. The timeout goes
	 * back to 0, meaning none, even when the read throws.
	 */
	public Object getObject(SSLSocket s,DataInputStream dis,int timeoutMS) throws IOException
	{
		try
		{
			// The timeout applies to reads on this socket, so it only bounds the read when dis
			// reads from s's input stream.
			s.setSoTimeout(timeoutMS);
			return getObject(dis);
		}
		finally
		{
			s.setSoTimeout(0);
		}
	}

	public Object getObject(DataInputStream dis) throws IOException
	{
		// At end of stream readByte throws EOFException, which the caller sees as an IOException.
		byte messageType=dis.readByte();

		switch( messageType )
		{
			case DataMessageID:
			{
				DataMessage m=new DataMessage();
				m.sessionID=dis.readInt();
				m.buffer=ReadBytes(dis);
				return m;
			}
			case CRC32DataMessageID:
			{
				CRC32DataMessage m=new CRC32DataMessage();
				m.sessionID=dis.readInt();
				m.buffer=ReadBytes(dis);
				m.crc32=dis.readLong();
				return m;
			}
			case ConnectFromDestClientID:
			{
				ConnectFromDestClient m=new ConnectFromDestClient();
				m.sessionID=dis.readInt();
				m.destAddress=ReadString(dis);
				m.destPort=dis.readInt();
				m.useCRC32=dis.readBoolean();
				return m;
			}
			case ConnectedFromDestClientID:
			{
				ConnectedFromDestClient m=new ConnectedFromDestClient();
				m.sessionID=dis.readInt();
				return m;
			}
			case DisconnectFromDestClientID:
			{
				DisconnectFromDestClient m=new DisconnectFromDestClient();
				m.sessionID=dis.readInt();
				return m;
			}
			case ConnectSrcClientToDestClientID:
			{
				ConnectSrcClientToDestClient m=new ConnectSrcClientToDestClient();
				m.username=ReadString(dis);
				m.password=ReadString(dis);
				m.pcName=ReadString(dis);
				return m;
			}
			case ConnectSrcClientToDestClientV2ID:
			{
				ConnectSrcClientToDestClientV2 m=new ConnectSrcClientToDestClientV2();
				m.username=ReadString(dis);
				m.password=ReadString(dis);
				m.pcName=ReadString(dis);
				m.destClientType=ReadType(dis);
				return m;
			}
			case ConnectedSrcClientToDestClientID:
				return new ConnectedSrcClientToDestClient();

			case DisconnectSrcClientFromDestClientID:
			{
				DisconnectSrcClientFromDestClient m=new DisconnectSrcClientFromDestClient();
				m.username=ReadString(dis);
				m.password=ReadString(dis);
				m.pcName=ReadString(dis);
				return m;
			}
			case ConnectedMessageID:
			{
				ConnectedMessage m=new ConnectedMessage();
				m.message=ReadString(dis);
				return m;
			}
			case DisconnectedMessageID:
			{
				DisconnectedMessage m=new DisconnectedMessage();
				m.message=ReadString(dis);
				return m;
			}
			case ErrorMessageID:
			{
				ErrorMessage m=new ErrorMessage();
				m.message=ReadString(dis);
				return m;
			}
			case DestClientErrorMessageID:
			{
				DestClientErrorMessage m=new DestClientErrorMessage();
				m.message=ReadString(dis);
				return m;
			}
			case DestClientServerGreetingID:
			{
				DestClientServerGreeting m=new DestClientServerGreeting();
				m.username=ReadString(dis);
				m.password=ReadString(dis);
				m.pcName=ReadString(dis);
				m.destClientType=ReadType(dis);
				return m;
			}
			case DestClientServerGreetingResponseID:
			{
				DestClientServerGreetingResponse m=new DestClientServerGreetingResponse();
				m.pcNameAlreadyUsed=dis.readBoolean();
				return m;
			}
			case SrcClientServerGreetingID:
			{
				SrcClientServerGreeting m=new SrcClientServerGreeting();
				m.username=ReadString(dis);
				m.password=ReadString(dis);
				return m;
			}
			case SrcClientServerGreetingResponseV2ID:
			{
				SrcClientServerGreetingResponseV2 m=new SrcClientServerGreetingResponseV2();
				m.serverVersion=dis.readDouble();
				int count=dis.readInt();
				// Any negative count, not just -1, leaves destClientsDetails null; 0 gives an
				// empty Vector, so null and empty stay distinct.
				if( count >= 0 )
				{
					m.destClientsDetails=new Vector<DestClientDetails>();
					// The count is not checked against a limit; a count larger than the entries
					// sent makes a ReadString fail at end of stream.
					for( int i=0;i < count;i++ )
					{
						DestClientDetails d=new DestClientDetails();
						d.pcName=ReadString(dis);
						d.dnsName=ReadString(dis);
						d.destClientType=ReadType(dis);
						m.destClientsDetails.add(d);
					}
				}
				return m;
			}
			case KeepAliveMessageID:
				return new KeepAliveMessage();

			case SimpleCommandObjectID:
			{
				SimpleCommandObject m=new SimpleCommandObject();
				m.command=dis.readInt();
				return m;
			}
		}

		// Only the type byte of this message has been consumed, so the following bytes cannot be
		// read as messages after this.
		throw new IOException("Unknown message type ("+messageType+") received");
	}

	private static void WriteBytes(DataOutputStream dos,byte[] bytes) throws IOException
	{
		// -1 marks null, so a null array and an empty one (length 0) arrive as different values.
		if( bytes == null )
		{
			dos.writeInt(-1);
			return;
		}
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}

	/**
	 * Reads what WriteBytes wrote. The buffer grows with the data actually received, so a large
	 * declared length fails at end of stream rather than being allocated up front.
	 */
	private static byte[] ReadBytes(DataInputStream dis) throws IOException
	{
		int length=dis.readInt();
		if( length == -1 )
			return null;
		// A length such as -2 cannot come from WriteBytes and is rejected rather than treated as
		// null.
		if( length < 0 )
			throw new IOException("Invalid length ("+length+")");

		// The chunk is at most 64 KiB. For a length of 100000 the loop reads 65536 bytes, then
		// 34464; for a length of 0 the chunk is empty, the loop does not run and an empty array is
		// returned.
		byte[] chunk=new byte[Math.min(length,65536)];
		ByteArrayOutputStream bos=new ByteArrayOutputStream(chunk.length);
		int remaining=length;
		while( remaining > 0 )
		{
			int n=Math.min(remaining,chunk.length);
			// readFully blocks until n bytes arrive or throws EOFException, so a short stream
			// never yields a partial buffer.
			dis.readFully(chunk,0,n);
			bos.write(chunk,0,n);
			remaining-=n;
		}
		return bos.toByteArray();
	}

	private static void WriteString(DataOutputStream dos,String s) throws IOException
	{
		// The length prefix counts UTF-8 bytes, not characters: "é" is sent as length 2.
		WriteBytes(dos,s == null ? null : s.getBytes("UTF-8"));
	}

	/**
	 * Writes each string in argument order; the reader must call ReadString the same number of
	 * times in that order.
	 */
	private static void WriteStrings(DataOutputStream dos,String... strings) throws IOException
	{
		for( String s:strings )
			WriteString(dos,s);
	}

	private static String ReadString(DataInputStream dis) throws IOException
	{
		byte[] bytes=ReadBytes(dis);
		return bytes == null ? null : new String(bytes,"UTF-8");
	}

	private static void WriteType(DataOutputStream dos,DestClientConfig.DEST_CLIENT_TYPES type) throws IOException
	{
		// The constant's name is sent, not its ordinal, so renaming a constant breaks a peer still
		// using the old name, while reordering constants does not.
		WriteString(dos,type == null ? null : type.name());
	}

	private static DestClientConfig.DEST_CLIENT_TYPES ReadType(DataInputStream dis) throws IOException
	{
		String name=ReadString(dis);
		try
		{
			// valueOf is case sensitive and needs an exact constant name; a null name stands for a
			// null type.
			return name == null ? null : DestClientConfig.DEST_CLIENT_TYPES.valueOf(name);
		}
		catch( IllegalArgumentException e )
		{
			// Turns an unknown name into an IOException, so callers handle it as any other bad
			// message.
			throw new IOException("Unknown destination client type ("+name+")");
		}
	}
}
