/*
 * Runs the relay server in this JVM, as its main arguments start it, and drives it with raw
 * message objects over anonymous SSL. startServer picks a free port, starts the server on a daemon
 * thread and polls until the port accepts connections. Client opens one SSL connection and sends
 * and reads ObjectMover messages, skipping keep-alives. All tests share the one server and its
 * registry of destinations, so each test uses its own PC names. Client sockets that a test leaves
 * open stay registered for the rest of the run.
 */
package dalvinia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvinia.destclient.DestClientConfig.DEST_CLIENT_TYPES;
import dalvinia.destclient.DestClientDetails;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ConnectSrcClientToDestClientV2;
import dalvinia.messages.ConnectedSrcClientToDestClient;
import dalvinia.messages.DestClientServerGreeting;
import dalvinia.messages.DestClientServerGreetingResponse;
import dalvinia.messages.DisconnectFromDestClient;
import dalvinia.messages.ErrorMessage;
import dalvinia.messages.KeepAliveMessage;
import dalvinia.messages.ObjectMover;
import dalvinia.messages.SrcClientServerGreeting;
import dalvinia.messages.SrcClientServerGreetingResponseV2;

/**
 * The relay server as its users start it (its main arguments), reached over anonymous SSL.
 */
public class ServerTest
{
	/**
	 * Set once in startServer before any Client is made; every Client connects to it.
	 */
	private static int port;

	/** One anonymous SSL connection to the server, as DestClient and SSLConnectionHandler open it. */
	static class Client
	{
		SSLSocket socket;
		DataOutputStream dos;
		DataInputStream dis;
		ObjectMover mover=new ObjectMover();

		Client() throws IOException
		{
			// Must run before the socket is created, so that the anonymous suite set below is
			// available.
			Server.EnableAnonymousCipherSuites();
			socket=(SSLSocket)SSLSocketFactory.getDefault().createSocket("localhost",port);
			// Limiting the socket to the anonymous suite means no certificate or trust store is
			// needed.
			socket.setEnabledCipherSuites(Server.ANONYMOUS_CIPHERSUITE);
			dos=new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			dis=new DataInputStream(socket.getInputStream());
		}

		Object ask(Object message) throws IOException
		{
			mover.sendObject(dos,message);
			return next();
		}

		Object next() throws IOException
		{
			// Keep-alives can arrive between any two messages, so they are dropped until a real
			// answer comes. Each read waits up to 20000 for an object.
			Object answer;
			do
				answer=mover.getObject(socket,dis,20000);
			while (answer instanceof KeepAliveMessage);
			return answer;
		}

		/**
		 * Returns the response's pcNameAlreadyUsed flag: true means the server refused this name
		 * for this account and type.
		 */
		boolean greetAsDest(String username,String password,String pcName,DEST_CLIENT_TYPES type) throws IOException
		{
			DestClientServerGreeting greeting=new DestClientServerGreeting();
			greeting.username=username;
			greeting.password=password;
			greeting.pcName=pcName;
			greeting.destClientType=type;
			return ((DestClientServerGreetingResponse)ask(greeting)).pcNameAlreadyUsed;
		}

		SrcClientServerGreetingResponseV2 greetAsSrc(String username,String password) throws IOException
		{
			SrcClientServerGreeting greeting=new SrcClientServerGreeting();
			greeting.username=username;
			greeting.password=password;
			return (SrcClientServerGreetingResponseV2)ask(greeting);
		}

		/**
		 * Always uses the alice/secret account; only the PC name and type vary.
		 */
		Object connectTo(String pcName,DEST_CLIENT_TYPES type) throws IOException
		{
			ConnectSrcClientToDestClientV2 connect=new ConnectSrcClientToDestClientV2();
			connect.username="alice";
			connect.password="secret";
			connect.pcName=pcName;
			connect.destClientType=type;
			return ask(connect);
		}
	}

	@BeforeAll
	public static void startServer() throws Exception
	{
		// Binding port 0 and closing the socket yields a port that is free for now. The server
		// binds it a moment later.
		try (ServerSocket free=new ServerSocket(0))
		{
			port=free.getLocalPort();
		}
		// The constructor runs the server, as main does, without main's System.exit at the end
		Thread server=new Thread(() -> {
			try
			{
				// Exceptions are dropped; a server that fails to start shows up as the probe loop
				// below giving up.
				new Server(new String[] { Server.SERVER_PORT_ARG,""+port });
			}
			catch (Exception e)
			{
			}
		});
		server.setDaemon(true);
		server.start();
		// Polls every 100 ms for about ten seconds until a plain TCP connect succeeds, then
		// rethrows the last failure.
		for (int tries=0;;tries++)
		{
			try (Socket probe=new Socket("localhost",port))
			{
				return;
			}
			catch (IOException e)
			{
				if (tries > 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void anonymousDestGreetingIsAnswered() throws Exception
	{
		Client dest=new Client();
		assertFalse(dest.greetAsDest("carol","pw","desk",DEST_CLIENT_TYPES.GENERIC));
		// Suite names of anonymous key exchanges contain "_anon_", which shows no certificate was
		// used.
		assertTrue(dest.socket.getSession().getCipherSuite().contains("_anon_"));
	}

	@Test
	public void pairingFollowsCredentialsTypeAndPCName() throws Exception
	{
		// A destination is keyed by username, password, PC name and type. The first three
		// greetings differ in one of these, so none of them is a duplicate; the fourth repeats the
		// first.
		assertFalse(new Client().greetAsDest("alice","secret","pc1",DEST_CLIENT_TYPES.GENERIC));
		assertFalse(new Client().greetAsDest("alice","other","pc1",DEST_CLIENT_TYPES.GENERIC),"another password is another account");
		assertFalse(new Client().greetAsDest("alice","secret","pc1",DEST_CLIENT_TYPES.VNC),"same name, other type");
		Client duplicate=new Client();
		assertTrue(duplicate.greetAsDest("alice","secret","pc1",DEST_CLIENT_TYPES.GENERIC),"duplicate PC name");
		// a refused dest client closes, and the server drops it
		duplicate.socket.close();

		Client src=new Client();
		SrcClientServerGreetingResponseV2 response=src.greetAsSrc("alice","secret");
		// Until the server drops the closed duplicate it may still be listed. The loop greets
		// again every 100 ms, up to 50 times, while more than two entries show.
		for (int tries=0;tries < 50 && response.destClientsDetails.size() > 2;tries++)
		{
			Thread.sleep(100);
			response=src.greetAsSrc("alice","secret");
		}
		// The GENERIC and VNC pc1 of this account. The pc1 registered under the other password is
		// not visible here.
		assertEquals(2,response.destClientsDetails.size(),"only alice/secret's PCs");
		for (DestClientDetails details:response.destClientsDetails)
			assertEquals("pc1",details.pcName);
		// Wrong credentials see an empty list rather than an error.
		assertEquals(0,new Client().greetAsSrc("alice","wrong").destClientsDetails.size());

		// VNC matches the VNC pc1, and UNDEFINED still finds a pc1 of some type. FILE_TRANSFER
		// matches none, and the error text names the type and the PC.
		assertInstanceOf(ConnectedSrcClientToDestClient.class,src.connectTo("pc1",DEST_CLIENT_TYPES.VNC));
		assertInstanceOf(ConnectedSrcClientToDestClient.class,src.connectTo("pc1",DEST_CLIENT_TYPES.UNDEFINED));
		Object noType=src.connectTo("pc1",DEST_CLIENT_TYPES.FILE_TRANSFER);
		assertEquals("FILE_TRANSFER PC not found (pc1) with your username and password.",((ErrorMessage)noType).message);
		assertInstanceOf(ErrorMessage.class,src.connectTo("pc2",DEST_CLIENT_TYPES.UNDEFINED));
	}

	/** Two sources with a session each on one destination; each end that goes ends its sessions. */
	@Test
	public void sessionsOfAConnectionThatEndsAreEndedAtTheOtherEnd() throws Exception
	{
		// pc3 is used only here, so this destination has the sessions below to itself.
		Client dest=new Client();
		dest.greetAsDest("alice","secret","pc3",DEST_CLIENT_TYPES.VNC);
		Client[] sources=new Client[2];
		for (int sessionID=0;sessionID < 2;sessionID++)
		{
			// made one after the other: the server waits for the handshake of a connection it knows
			sources[sessionID]=new Client();
			sources[sessionID].greetAsSrc("alice","secret");
			// The connect answer is read and discarded; the source then sends
			// ConnectFromDestClient, which the server passes on to the destination with the same
			// sessionID.
			sources[sessionID].connectTo("pc3",DEST_CLIENT_TYPES.VNC);
			ConnectFromDestClient connect=new ConnectFromDestClient();
			connect.sessionID=sessionID;
			sources[sessionID].mover.sendObject(sources[sessionID].dos,connect);
			assertEquals(sessionID,((ConnectFromDestClient)dest.next()).sessionID);
		}
		// Losing source 0 must end only session 0 at the destination; the destination's connection
		// stays for source 1.
		sources[0].socket.close();
		assertEquals(0,((DisconnectFromDestClient)dest.next()).sessionID,"the destination stays for the other source");
		dest.socket.close();
		// Closing the destination ends the session that remains, and source 1 hears of it.
		assertEquals(1,((DisconnectFromDestClient)sources[1].next()).sessionID);
	}
}
