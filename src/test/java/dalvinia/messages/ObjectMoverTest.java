/*
 * Sends every message class through ObjectMover into a byte buffer and back, then compares the
 * copy's public fields with the original's. It also checks that an unknown type byte and an object
 * of no known message class are reported as IOException. Each message gets values chosen to stress
 * the encoding: large or signed numbers, non-ASCII text, null and empty strings, and lists.
 */
package dalvinia.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import dalvinia.destclient.DestClientConfig.DEST_CLIENT_TYPES;
import dalvinia.destclient.DestClientDetails;

public class ObjectMoverTest
{
	/**
	 * Writes with one ObjectMover and reads with a new one, so no state can pass between sender
	 * and receiver. Reading to -1 proves the reader takes exactly the bytes the sender wrote.
	 */
	private static Object RoundTrip(Object message) throws IOException
	{
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		new ObjectMover().sendObject(new DataOutputStream(bytes),message);
		DataInputStream dis=new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Object received=new ObjectMover().getObject(dis);
		assertEquals(-1,dis.read(),"the whole message is read");
		assertSame(message.getClass(),received.getClass());
		return received;
	}

	/** Every public field of the copy equals the original's, elements of arrays and vectors too. */
	private static void AssertSameFields(Object expected,Object actual) throws IllegalAccessException
	{
		// getFields covers the public fields only, inherited ones included.
		for (Field field:expected.getClass().getFields())
		{
			Object e=field.get(expected),a=field.get(actual);
			// Arrays have no content equals, so byte arrays are compared element by element.
			if (e instanceof byte[])
				assertArrayEquals((byte[])e,(byte[])a,field.getName());
			else if (e instanceof Vector)
			{
				// Vector elements are compared by their public fields, so element classes need no
				// equals of their own. A null Vector falls through to the plain equality check.
				assertEquals(((Vector<?>)e).size(),((Vector<?>)a).size());
				for (int i=0;i<((Vector<?>)e).size();i++)
					AssertSameFields(((Vector<?>)e).get(i),((Vector<?>)a).get(i));
			}
			else
				assertEquals(e,a,expected.getClass().getSimpleName()+"."+field.getName());
		}
	}

	@Test
	public void everyMessageRoundTrips() throws Exception
	{
		DataMessage data=new DataMessage();
		data.sessionID=7;
		// 100000 bytes exceed what an unsigned 16-bit length can hold, and the i*31 pattern makes
		// a shifted or truncated buffer show.
		data.buffer=new byte[100000];
		for (int i=0;i<data.buffer.length;i++)
			data.buffer[i]=(byte)(i*31);
		CRC32DataMessage crcData=new CRC32DataMessage();
		crcData.sessionID=-3;
		crcData.buffer=new byte[] { 1,2,3 };
		// The largest unsigned 32-bit value, so a CRC read back as a signed int would not match.
		crcData.crc32=0xFFFFFFFFL;
		ConnectFromDestClient connect=new ConnectFromDestClient();
		connect.sessionID=12;
		connect.destAddress="127.0.0.1";
		connect.destPort=5900;
		connect.useCRC32=true;
		ConnectedFromDestClient connected=new ConnectedFromDestClient();
		connected.sessionID=12;
		DisconnectFromDestClient disconnect=new DisconnectFromDestClient();
		disconnect.sessionID=99;
		ConnectSrcClientToDestClient connectSrc=new ConnectSrcClientToDestClient();
		// A non-ASCII user name, with a null PC name to check that null survives.
		connectSrc.username="üser";
		connectSrc.password="pw";
		connectSrc.pcName=null;
		ConnectSrcClientToDestClientV2 connectSrcV2=new ConnectSrcClientToDestClientV2();
		connectSrcV2.username="u";
		connectSrcV2.pcName="pc";
		// Only the client type is set, so every other field travels with its default.
		ConnectSrcClientToDestClientV2 connectVNC=new ConnectSrcClientToDestClientV2();
		connectVNC.destClientType=DEST_CLIENT_TYPES.VNC;
		DisconnectSrcClientFromDestClient disconnectSrc=new DisconnectSrcClientFromDestClient();
		disconnectSrc.username="u";
		disconnectSrc.password="p";
		disconnectSrc.pcName="pc";
		ConnectedMessage connectedMessage=new ConnectedMessage();
		connectedMessage.message="up";
		DisconnectedMessage disconnectedMessage=new DisconnectedMessage();
		ErrorMessage error=new ErrorMessage();
		error.message="Connection refused";
		DestClientErrorMessage destError=new DestClientErrorMessage();
		// An empty message must stay empty instead of becoming null.
		destError.message="";
		DestClientServerGreeting destGreeting=new DestClientServerGreeting();
		destGreeting.username="u";
		destGreeting.password="p";
		destGreeting.pcName="pc";
		destGreeting.destClientType=DEST_CLIENT_TYPES.FILE_TRANSFER;
		DestClientServerGreetingResponse destResponse=new DestClientServerGreetingResponse();
		destResponse.pcNameAlreadyUsed=true;
		SrcClientServerGreeting srcGreeting=new SrcClientServerGreeting();
		srcGreeting.username="u";
		SrcClientServerGreetingResponseV2 srcResponse=new SrcClientServerGreetingResponseV2();
		srcResponse.serverVersion=4.15;
		srcResponse.destClientsDetails=new Vector<DestClientDetails>();
		// One details entry per client type; the VNC entry gets a null DNS name, so each enum
		// value and a null string inside a list are covered.
		for (DEST_CLIENT_TYPES type:DEST_CLIENT_TYPES.values())
		{
			DestClientDetails details=new DestClientDetails();
			details.pcName="pc "+type;
			details.dnsName=type == DEST_CLIENT_TYPES.VNC ? null : "host";
			details.destClientType=type;
			srcResponse.destClientsDetails.add(details);
		}
		// The list is left at its default, which checks the case with no list.
		SrcClientServerGreetingResponseV2 noList=new SrcClientServerGreetingResponseV2();
		SimpleCommandObject command=new SimpleCommandObject();
		command.command=SimpleCommandObject.RESTART;

		Object[] messages={ data,crcData,connect,connected,disconnect,connectSrc,connectSrcV2,connectVNC,disconnectSrc,
				connectedMessage,disconnectedMessage,error,destError,destGreeting,destResponse,srcGreeting,srcResponse,noList,
				new ConnectedSrcClientToDestClient(),new KeepAliveMessage(),command };
		for (Object message:messages)
			AssertSameFields(message,RoundTrip(message));
	}

	@Test
	public void unknownTypeByteAndUnknownObjectAreIOExceptions()
	{
		// 99 is not a type byte that getObject recognises.
		DataInputStream dis=new DataInputStream(new ByteArrayInputStream(new byte[] { 99 }));
		assertThrows(IOException.class,() -> new ObjectMover().getObject(dis));
		// A String is not a message class, so sending it fails.
		assertThrows(IOException.class,() -> new ObjectMover().sendObject(new DataOutputStream(new ByteArrayOutputStream()),"text"));
	}
}
