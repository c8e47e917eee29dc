/*
 * Converts the message objects to and from a binary stream format for the file transfer
 * connection. sendObject picks a writer by the object's runtime class; each writer emits a
 * one-byte type ID and then that message's fields, and the stream is flushed after each message.
 * getObject reads the type byte and hands the stream to the matching reader, which builds a new
 * object. Most payloads are a 4-byte length followed by text bytes, some with fields joined by '>'
 * or '<', and readBytes pulls each length-prefixed block. The firstRXMessage flag, kept across
 * reads on one instance, treats an unknown type on the first message as a wrong peer.
 */
package dalvinia.filetransfer.messages;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

public class FileTransferObjectMover
{
	/**
	 * Each ID is the first byte of a message on the wire, and a sender and reader must agree on
	 * it; sendObject writes it and getObject switches on it.
	 */
	public static final byte SetDirObjectID=1;
	public static final byte ErrorObjectID=2;
	public static final byte DirDetailsObjectID=3;
	public static final byte SetParentDirObjectID=4;
	public static final byte AddDirObjectID=5;
	public static final byte DelDirEntriesObjectID=6;
	public static final byte StartToRemoteFileCopyObjectID=7;
	public static final byte TransferFilePartObjectID=8;
	public static final byte FileTransferOKObjectID=9;
	public static final byte RemoteFileDetailsObjectID=10;
	public static final byte StartToLocalFileCopyObjectID=11;
	public static final byte FileTransferServerGreetingObjectID=12;
	public static final byte FilePartReceivedID=13;
	public static final byte RenameRemoteObjectID=14;
	public static final byte IntCommandObjectID = 15;

	public static final String[] MESSAGE_NAMES =
		{
			"GetFile"
		};

	/**
	 * Stays true until getObject has finished one read, so the unknown-type check applies only to
	 * the first message received by this instance.
	 */
	private boolean firstRXMessage=true;

	/**
	 * Synchronized so that whole messages written through one instance do not interleave when
	 * several threads send. An object of any other class throws before any byte is written.
	 */
	public synchronized void sendObject(DataOutputStream dos,Object o) throws IOException
	{
		if( o instanceof SetDirObject )
		{
			sendSetDirObj(dos,(SetDirObject)o);
		}
		else if( o instanceof ErrorObject )
		{
			sendErrorObj(dos,(ErrorObject)o);
		}
		else if( o instanceof DirDetailsObject )
		{
			sendDirDetailsObj(dos,(DirDetailsObject)o);
		}
		else if( o instanceof SetParentDirObject )
		{
			sendSetParentDirObj(dos,(SetParentDirObject)o);
		}
		else if( o instanceof AddDirObject )
		{
			sendAddDirObj(dos,(AddDirObject)o);
		}
		else if( o instanceof DelDirEntriesObject )
		{
			sendDelDirEntriesObj(dos,(DelDirEntriesObject)o);
		}
		else if( o instanceof StartToRemoteFileCopyObject )
		{
			sendStartToRemoteFileCopyObj(dos,(StartToRemoteFileCopyObject)o);
		}
		else if( o instanceof TransferFilePartObject )
		{
			sendTransferFilePartObject(dos,(TransferFilePartObject)o);
		}
		else if( o instanceof FileTransferOKObject )
		{
			sendFileTransferOKObject(dos);
		}
		else if( o instanceof RemoteFileDetailsObject )
		{
			sendRemoteFileDetailsObject(dos,(RemoteFileDetailsObject)o);
		}
		else if( o instanceof StartToLocalFileCopyObject )
		{
			sendStartToLocalFileCopyObject(dos,(StartToLocalFileCopyObject)o);
		}
		else if( o instanceof FileTransferServerGreetingObject )
		{
			sendFileTransferServerGreetingObject(dos,(FileTransferServerGreetingObject)o);
		}
		else if( o instanceof RemoteFileDetailsObject )
		{
			sendRemoteFileDetailsObject(dos,(RemoteFileDetailsObject)o);
		}
		else if( o instanceof FilePartReceivedObject )
		{
			sendFilePartReceivedObject(dos,(FilePartReceivedObject)o);
		}
		else if( o instanceof RenameRemoteObject )
		{
			sendRenameRemoteObject(dos,(RenameRemoteObject)o);
		}
		else if( o instanceof IntCommandObject )
		{
			sendIntCommandObject(dos,(IntCommandObject)o);
		}
		else
		{
			throw new IOException("SendObject: Request to send unknown object type ("+o+")");
		}

		// Flushing pushes each message onto the connection as soon as it is complete, so the peer
		// can act on it without waiting for more data.
		dos.flush();
	}

	/**
	 * Bounds a single read by timeoutMS; when the time runs out the blocked read throws a
	 * java.net.SocketTimeoutException, which is an IOException.
	 */
	public Object getObject(SSLSocket s,DataInputStream dis,int timeoutMS) throws IOException
	{
		try
		{
			s.setSoTimeout(timeoutMS);
			return getObject(dis);
		}
		finally
		{
			// Runs on success and on timeout alike, returning the socket to blocking reads with no
			// time limit.
			s.setSoTimeout(0);
		}
	}

	/**
	 * Blocks until a type byte arrives; the reader chosen by the switch consumes exactly the bytes
	 * its matching writer produced, so the next call starts at the next type byte.
	 */
	public Object getObject(DataInputStream dis) throws IOException
	{
		byte messageType;
		Object o=null;

		messageType=dis.readByte();

		switch( messageType )
		{
			case SetDirObjectID:
				o=getSetDirObject(dis);
				break;

			case ErrorObjectID:
				o=getErrorObject(dis);
				break;

			case DirDetailsObjectID:
				o=getDirDetailsObject(dis);
				break;

			case SetParentDirObjectID:
				o=getSetParentDirObject(dis);
				break;

			case AddDirObjectID:
				o=getAddDirObject(dis);
				break;

			case DelDirEntriesObjectID:
				o=getDelDirEntriesObject(dis);
				break;

			case StartToRemoteFileCopyObjectID:
				o=getStartToRemoteFileCopyObject(dis);
				break;

			case TransferFilePartObjectID:
				o=getTransferFilePartObject(dis);
				break;

			case FileTransferOKObjectID:
				o=getFileTransferOKObject(dis);
				break;

			case RemoteFileDetailsObjectID:
				o=getRemoteFileDetailsObject(dis);
				break;

			case StartToLocalFileCopyObjectID:
				o=getStartToLocalFileCopyObject(dis);
				break;

			case FileTransferServerGreetingObjectID:
				o=getFileTransferServerGreetingObject(dis);
				break;

			case FilePartReceivedID:
				o=getFilePartReceivedObject(dis);
				break;

			case RenameRemoteObjectID:
				o=getRenameRemoteObject(dis);
				break;

			case IntCommandObjectID:
				o = getIntCommandObject(dis);
				break;

			default:
				// An unrecognised first byte means the peer does not speak this protocol, so the
				// connection is rejected as not being a server of this kind.
				if( firstRXMessage )
					throw new IOException("Not connected to a JFilexfer server");
		}

		firstRXMessage=false;

		return o;
	}

	/**
	 * Returns exactly length bytes, or throws if the stream ends first, since readFully raises
	 * EOFException. For a length of 20000 it reads 8192, 8192 and then 3616 bytes; a length of 0
	 * returns an empty array without reading.
	 */
	private static byte[] readBytes(DataInputStream dis,int length) throws IOException
	{
		if( length < 0 )
			throw new IOException("Invalid length ("+length+")");

		// Grow the buffer as data arrives rather than trusting the declared length up front
		byte[] chunk=new byte[Math.min(length,8192)];
		ByteArrayOutputStream bos=new ByteArrayOutputStream(chunk.length);
		int remaining=length;
		while( remaining > 0 )
		{
			int n=Math.min(remaining,chunk.length);
			dis.readFully(chunk,0,n);
			bos.write(chunk,0,n);
			remaining-=n;
		}
		return bos.toByteArray();
	}

	private void sendSetDirObj(DataOutputStream dos,SetDirObject o) throws IOException
	{
		// Layout is the type byte, a 4-byte length and the directory bytes. The AddDir,
		// SetParentDir, StartToLocalFileCopy and Error writers use the same layout.
		dos.writeByte(SetDirObjectID);
		// The prefix is the byte count in the default charset, which the reader takes.
		dos.writeInt(o.dir.getBytes().length);
		dos.write(o.dir.getBytes());
	}

	private SetDirObject getSetDirObject(DataInputStream dis) throws IOException
	{
		int messageLength;
		byte[] buffer;
		SetDirObject o;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);

		o=new SetDirObject();
		// new String(byte[]) decodes with the default charset, matching getBytes() on the sending
		// side, so both ends need the same default for names to come through unchanged.
		o.dir=new String(buffer);

		return o;
	}

	private void sendErrorObj(DataOutputStream dos,ErrorObject o) throws IOException
	{
		dos.writeByte(ErrorObjectID);
		dos.writeInt(o.message.getBytes().length);
		dos.write(o.message.getBytes());
	}

	private ErrorObject getErrorObject(DataInputStream dis) throws IOException
	{
		ErrorObject o;
		byte[] buffer;
		int messageLength;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);

		o=new ErrorObject();
		o.message=new String(buffer);

		return o;
	}

	private void sendDirDetailsObj(DataOutputStream dos,DirDetailsObject o) throws IOException
	{
		// A directory "/a" with dirs b and c and files x and y encodes as "/a>b>c>x<y<", with the
		// directory first and each subdirectory ended by '>'.
		StringBuffer strBuf=new StringBuffer();

		dos.writeByte(DirDetailsObjectID);
		// Format: dir>subdir1>subdir2>file1<file2<
		strBuf.append(o.dir+">");
		for( String dir:o.dirs )
		{
			strBuf.append(dir+">");
		}
		
		for( String file:o.files )
		{
			strBuf.append(file+"<");
		}

		dos.writeInt(strBuf.toString().getBytes().length);
		dos.write(strBuf.toString().getBytes());
	}

	private DirDetailsObject getDirDetailsObject(DataInputStream dis) throws IOException
	{	
		String token="";
		int messageLength;
		byte[] buffer;
		String message;
		DirDetailsObject o;
		StringTokenizer strTok;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);
		message=new String(buffer);

		o=new DirDetailsObject();
		// StringTokenizer skips empty tokens. "/a>b>c>x<y<" splits into "/a", "b", "c" and "x<y<",
		// so every file ends up in the final token.
		strTok=new StringTokenizer(message,">");
		Vector<String> dirs=new Vector<String>();
		Vector<String> files=new Vector<String>();

		// An empty payload yields no tokens, leaving dir null and both arrays empty.
		if( strTok.countTokens() > 0 )
		{
			o.dir=strTok.nextToken();

			while( strTok.hasMoreElements() )
			{
				token=strTok.nextToken();

				// The file list is the last token, its entries separated by '<'
				if( token.indexOf("<") != -1 )
					break;
				
				dirs.add(token);
			}

			// With no files the last token is a plain directory that was already added and holds
			// no '<', so the file list stays empty.
			if( token.indexOf("<") != -1 )
			{
				strTok=new StringTokenizer(token,"<");

				while( strTok.hasMoreElements() )
				{
					files.add(strTok.nextToken());
				}
			}
		}

		// The vectors are copied into arrays of exact size, replacing the empty defaults.
		o.dirs=new String[dirs.size()];
		o.files=new String[files.size()];

		for( int i=0;i < dirs.size();i++ )
			o.dirs[i]=dirs.get(i);

		for( int i=0;i < files.size();i++ )
			o.files[i]=files.get(i);

		return o;
	}

	private void sendSetParentDirObj(DataOutputStream dos,SetParentDirObject o) throws IOException
	{
		dos.writeByte(SetParentDirObjectID);
		dos.writeInt(o.dir.getBytes().length);
		dos.write(o.dir.getBytes());
	}

	private SetParentDirObject getSetParentDirObject(DataInputStream dis) throws IOException
	{
		byte[] buffer;
		int messageLength;
		SetParentDirObject o;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);

		o=new SetParentDirObject();
		o.dir=new String(buffer);

		return o;
	}

	private void sendAddDirObj(DataOutputStream dos,AddDirObject o) throws IOException
	{
		dos.writeByte(AddDirObjectID);
		dos.writeInt(o.dir.getBytes().length);
		dos.write(o.dir.getBytes());
	}

	private AddDirObject getAddDirObject(DataInputStream dis) throws IOException
	{
		byte[] buffer;
		int messageLength;
		AddDirObject o;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);

		o=new AddDirObject();
		o.dir=new String(buffer);

		return o;
	}

	/**
	 * Entries "a" and "b" become "a>b>"; an empty list sends a length of 0, and the reader then
	 * returns an empty entries vector.
	 */
	private void sendDelDirEntriesObj(DataOutputStream dos,DelDirEntriesObject o) throws IOException
	{
		StringBuffer message=new StringBuffer();

		dos.writeByte(DelDirEntriesObjectID);
		for( String s:o.entries )
		{
			message.append(s+">");
		}

		dos.writeInt(message.toString().getBytes().length);
		dos.write(message.toString().getBytes());
	}
	
	private DelDirEntriesObject getDelDirEntriesObject(DataInputStream dis) throws IOException
	{
		int messageLength;
		byte[] buffer;
		String message;
		DelDirEntriesObject o;
		StringTokenizer strTok;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);
		message=new String(buffer);

		o=new DelDirEntriesObject();
		strTok=new StringTokenizer(message,">");
		while( strTok.hasMoreElements() )
		{
			o.entries.add(strTok.nextToken());
		}
		
		return o;
	}

	private void sendStartToRemoteFileCopyObj(DataOutputStream dos,StartToRemoteFileCopyObject o) throws IOException
	{
		dos.writeByte(StartToRemoteFileCopyObjectID);
		// Three fields joined by '>', for example "a.txt>1024>305419896" for a 1024-byte file.
		String message=o.file+">"+o.length+">"+o.crc32;
		dos.writeInt(message.getBytes().length);
		dos.write(message.getBytes());
	}

	private StartToRemoteFileCopyObject getStartToRemoteFileCopyObject(DataInputStream dis) throws IOException
	{
		int messageLength;
		byte[] buffer;
		String message;
		StartToRemoteFileCopyObject o;
		StringTokenizer strTok;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);
		message=new String(buffer);

		o=new StartToRemoteFileCopyObject();
		strTok=new StringTokenizer(message,">");
		// A payload with fewer than three tokens makes nextToken throw NoSuchElementException, and
		// a non-numeric token makes parseLong throw NumberFormatException; neither is an
		// IOException.
		o.file=strTok.nextToken();
		o.length=Long.parseLong(strTok.nextToken());
		o.crc32=Long.parseLong(strTok.nextToken());

		return o;
	}

	private void sendTransferFilePartObject(DataOutputStream dos,TransferFilePartObject o) throws IOException
	{
		dos.writeByte(TransferFilePartObjectID);
		// A null or empty buffer is sent as a bare zero length with no flag byte, and the reader
		// turns it back into an empty, uncompressed part.
		if( o.buffer == null || o.buffer.length <= 0 )
			dos.writeInt(0);
		else
		{
			// Length includes the compressed flag byte
			dos.writeInt(o.buffer.length + 1);
			// A 100-byte buffer is written as length 101, then one flag byte (1 if compressed, 0
			// if not), then the 100 data bytes.
			byte compressed = 0;
			if( o.compressed )
				compressed = 1;
			dos.write(compressed);
			dos.write(o.buffer);
		}
	}

	private TransferFilePartObject getTransferFilePartObject(DataInputStream dis) throws IOException
	{
		int length;
		byte[] buffer;
		TransferFilePartObject o;
		boolean compressed = false;

		length=dis.readInt();
		// An empty part is sent as a zero length with no flag byte
		if( length > 0 )
		{
			byte compressedByte = dis.readByte();
			if( compressedByte == 1 )
				compressed = true;
			// The flag byte has been consumed, so length - 1 data bytes remain; a sent length of
			// 101 reads back 100 bytes.
			buffer=readBytes(dis,length - 1);
		}
		else
			buffer=new byte[0];

		o=new TransferFilePartObject();
		o.compressed = compressed;
		o.buffer=buffer;

		return o;
	}

	private void sendFileTransferOKObject(DataOutputStream dos) throws IOException
	{
		// The message is the type byte alone; the reader needs nothing more.
		dos.writeByte(FileTransferOKObjectID);
	}

	private FileTransferOKObject getFileTransferOKObject(DataInputStream dis) throws IOException
	{
		return new FileTransferOKObject();
	}

	private void sendRemoteFileDetailsObject(DataOutputStream dos,RemoteFileDetailsObject o) throws IOException
	{
		dos.writeByte(RemoteFileDetailsObjectID);
		// Same "file>length>crc32" text layout as the remote copy start, read back by
		// getRemoteFileDetailsObject.
		String message=o.file+">"+o.length+">"+o.crc32;
		dos.writeInt(message.getBytes().length);
		dos.write(message.getBytes());
	}

	private RemoteFileDetailsObject getRemoteFileDetailsObject(DataInputStream dis) throws IOException
	{
		int messageLength;
		byte[] buffer;
		String message;
		RemoteFileDetailsObject o;
		StringTokenizer strTok;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);
		message=new String(buffer);

		o=new RemoteFileDetailsObject();
		strTok=new StringTokenizer(message,">");
		o.file=strTok.nextToken();
		o.length=Long.parseLong(strTok.nextToken());
		o.crc32=Long.parseLong(strTok.nextToken());

		return o;
	}

	private void sendStartToLocalFileCopyObject(DataOutputStream dos,StartToLocalFileCopyObject o)
		throws IOException
	{
		dos.writeByte(StartToLocalFileCopyObjectID);
		dos.writeInt(o.file.getBytes().length);
		dos.write(o.file.getBytes());
	}

	private StartToLocalFileCopyObject getStartToLocalFileCopyObject(DataInputStream dis) throws IOException
	{
		StartToLocalFileCopyObject o;
		int messageLength;
		byte[] buffer;

		messageLength=dis.readInt();
		buffer=readBytes(dis,messageLength);

		o=new StartToLocalFileCopyObject();
		o.file=new String(buffer);

		return o;
	}

	private void sendFileTransferServerGreetingObject(DataOutputStream dos,FileTransferServerGreetingObject o)
		throws IOException
	{
		dos.writeByte(FileTransferServerGreetingObjectID);
		// Stores the byte counts on the passed object as well as writing them, so the caller's
		// object holds the sent lengths afterwards.
		o.idStringLength=o.idString.getBytes().length;
		o.tempDirLength=o.tempDir.getBytes().length;
		// After the total come the two lengths, the version as an 8-byte double, then the ID and
		// temp directory bytes in that order.
		dos.writeInt(8+o.idStringLength+o.tempDirLength);
		dos.writeInt(o.idStringLength);
		dos.writeInt(o.tempDirLength);
		dos.writeDouble(o.serverVersion);
		dos.write(o.idString.getBytes());
		dos.write(o.tempDir.getBytes());
	}

	private FileTransferServerGreetingObject getFileTransferServerGreetingObject(DataInputStream dis)
		throws IOException
	{
		int messageLength;
		byte[] buffer;
		FileTransferServerGreetingObject o;

		// Fields that are not read keep the defaults of a new FileTransferServerGreetingObject,
		// such as the local idString and tempDir.
		o=new FileTransferServerGreetingObject();
		messageLength=dis.readInt();
		if( messageLength > 8 )
		{
			o.idStringLength = dis.readInt();
			o.tempDirLength = dis.readInt();
			o.serverVersion = dis.readDouble();
			if( o.idStringLength > 0 )
			{
				// The two length fields read earlier, not messageLength, decide how many bytes
				// each string takes; a zero length leaves that string at its default.
				buffer = readBytes(dis,o.idStringLength);
				o.idString = new String(buffer);
			}
			if( o.tempDirLength > 0 )
			{
				buffer = readBytes(dis,o.tempDirLength);
				o.tempDir = new String(buffer);
			}
		}

		return o;
	}

	private void sendFilePartReceivedObject(DataOutputStream dos,FilePartReceivedObject o) throws IOException
	{
		dos.writeByte(FilePartReceivedID);
		// A fixed 8-byte long follows the type byte with no length prefix, and the reader takes it
		// with readLong.
		dos.writeLong(o.rxByteCount);
	}

	private FilePartReceivedObject getFilePartReceivedObject(DataInputStream dis) throws IOException
	{
		FilePartReceivedObject o;

		o=new FilePartReceivedObject();
		o.rxByteCount=dis.readLong();

		return o;
	}

	private void sendRenameRemoteObject(DataOutputStream dos,RenameRemoteObject o) throws IOException
	{
		dos.writeByte(RenameRemoteObjectID);
		// Two separate length-prefixed blocks, from before to, so names can hold any characters
		// without a separator.
		dos.writeInt(o.from.getBytes().length);
		dos.write(o.from.getBytes());
		dos.writeInt(o.to.getBytes().length);
		dos.write(o.to.getBytes());
	}

	private RenameRemoteObject getRenameRemoteObject(DataInputStream dis) throws IOException
	{
		RenameRemoteObject o=new RenameRemoteObject();
		int fromNameLength;
		byte[] buffer;

		// The first length covers only the from name; the second length is read right after those
		// bytes.
		fromNameLength=dis.readInt();
		buffer=readBytes(dis,fromNameLength);
		o.from=new String(buffer);

		int toNameLength=dis.readInt();
		buffer=readBytes(dis,toNameLength);
		o.to=new String(buffer);

		return o;
	}
	
	private void sendIntCommandObject(DataOutputStream dos,IntCommandObject o) throws IOException
	{
		dos.writeByte(IntCommandObjectID);
		// The declared length is always 4, the size of one int command such as SHUTDOWN (1) or
		// RESTART (2).
		dos.writeInt(4);
		dos.writeInt(o.command);
	}
	
	private IntCommandObject getIntCommandObject(DataInputStream dis) throws IOException
	{
		IntCommandObject o = new IntCommandObject();
		int length;
		
		length = dis.readInt();
		// The command is read only when the length is 4; otherwise command keeps the int default
		// of 0, which toString reports as an unknown command.
		if( length == 4 )
		{
			o.command = dis.readInt();
		}
		
		return o;
	}
}
