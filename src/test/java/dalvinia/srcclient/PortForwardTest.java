/*
 * Runs end-to-end port-forwarding tests in one JVM: the relay Server, a GenericDestClient
 * registered as fwdpc, and a local echo service. The class setup starts each of these once on
 * daemon threads. Each test starts GenericSrcClientThread forwards; a local TCP client connects to
 * a forward's listen port and reaches a destination port through the relay. Other tests drive
 * SSLConnectionHandler against a silent SSL server, or run the server and client in separate JVMs
 * to check host name checks on the certificate. Forwards from earlier tests keep running and all
 * of them write to sourceOutput, so output checks use at-least counts or compare with an earlier
 * snapshot.
 */
package dalvinia.srcclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvinia.UserOutput;
import dalvinia.destclient.DestClientConfig.DEST_CLIENT_TYPES;
import dalvinia.destclient.DestClientDetails;
import dalvinia.destclient.DestConnectionHandler;
import dalvinia.destclient.GenericDestClient;
import dalvinia.messages.CRC32DataMessage;
import dalvinia.messages.ConnectFromDestClient;
import dalvinia.messages.ObjectMover;
import dalvinia.messages.SrcClientServerGreetingResponseV2;
import dalvinia.server.Server;

/**
 * Jobs J2 and J3: a TCP client on the source's listen port reaches an echo service on the
 * destination PC through the relay server, with the real server, GenericDestClient and
 * GenericSrcClientThread over anonymous SSL.
 */
public class PortForwardTest
{
	private static int serverPort;
	private static int echoPort;
	// read while the forwards add to it, so each read sees a snapshot
	private static CopyOnWriteArrayList<String> sourceOutput=new CopyOnWriteArrayList<String>();

	/**
	 * The port is free when this returns, but nothing holds it, so whoever binds it next gets it.
	 */
	private static int FreePort() throws IOException
	{
		try (ServerSocket free=new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	/**
	 * Daemon threads let the JVM exit while accept loops and forwards still block.
	 */
	private static void StartDaemon(Runnable runnable)
	{
		Thread thread=new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	@BeforeAll
	public static void startServerAndDestination() throws Exception
	{
		// Echo service: each accepted socket gets its own thread that copies input back to output
		// until the peer closes. A failing accept ends the loop.
		ServerSocket echo=new ServerSocket(0);
		echoPort=echo.getLocalPort();
		StartDaemon(() -> {
			while (true)
			{
				try
				{
					Socket socket=echo.accept();
					StartDaemon(() -> {
						try (socket)
						{
							socket.getInputStream().transferTo(socket.getOutputStream());
						}
						catch (IOException e)
						{
						}
					});
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		serverPort=FreePort();
		StartDaemon(() -> {
			try
			{
				new Server(new String[] { Server.SERVER_PORT_ARG,""+serverPort });
			}
			catch (Exception e)
			{
			}
		});
		// Started with no input, as a service is: the PC name stays the given one
		System.setIn(new ByteArrayInputStream(new byte[0]));
		// Nothing here waits for the destination to register. Tests reach it through Connect,
		// whose retries cover the startup.
		StartDaemon(() -> {
			try
			{
				new GenericDestClient(new String[] { "--server_name","localhost","--server_port",""+serverPort,
						"--username","alice","--password","secret","--pc_name","fwdpc" });
			}
			catch (Exception e)
			{
			}
		});
	}

	/** Starts a forward from a free local port to destPort on fwdpc and returns that local port. */
	private static int StartForward(int destPort,boolean useCRC32) throws Exception
	{
		// Each forward reports to its own UserOutput, which appends to the shared sourceOutput.
		GenericSrcClientConfig config=ForwardConfig(destPort,useCRC32);
		UserOutput uo=new UserOutput() {
			@Override
			public void println(String line)
			{
				sourceOutput.add(line);
			}

			@Override
			public void println_persistent(String line)
			{
				sourceOutput.add(line);
			}
		};
		GenericSrcClientThread forward=new GenericSrcClientThread(uo,config,new Vector<SrcConnectionHandler>());
		forward.setDaemon(true);
		forward.start();
		// The port is returned before the forward thread has started listening, so callers must
		// connect through Connect.
		return config.localListenPort;
	}

	private static GenericSrcClientConfig ForwardConfig(int destPort,boolean useCRC32) throws IOException
	{
		GenericSrcClientConfig config=new GenericSrcClientConfig();
		config.serverName="localhost";
		config.serverPort=serverPort;
		config.username="alice";
		config.password="secret";
		config.pcName="fwdpc";
		config.destAddress="127.0.0.1";
		config.destPort=destPort;
		config.localListenPort=FreePort();
		config.useCRC32=useCRC32;
		// A short reconnect delay keeps forwards that lose the server quick to come back within a
		// test.
		config.serverReconnectDelay=200;
		return config;
	}

	/** Connects to the forward's local port once the forward listens on it. */
	private static Socket Connect(int localPort) throws Exception
	{
		// Retries every 100 ms for about 20 seconds. The 30-second read timeout makes a stalled
		// forward fail the test instead of hanging it.
		for (int tries=0;;tries++)
		{
			try
			{
				Socket socket=new Socket("localhost",localPort);
				socket.setSoTimeout(30000);
				return socket;
			}
			catch (IOException e)
			{
				if (tries > 200)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Sends length random bytes through the local port while reading the echo, and checks it. */
	private static void Exchange(int localPort,int length) throws Exception
	{
		byte[] sent=new byte[length];
		new Random().nextBytes(sent);
		try (Socket s=Connect(localPort))
		{
			OutputStream os=s.getOutputStream();
			// The bytes are written on another thread. Writing megabytes on the reading thread
			// would stall once the socket buffers fill, because the echoed data would have no
			// reader.
			CompletableFuture<Void> writer=CompletableFuture.runAsync(() -> {
				try
				{
					os.write(sent);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			});
			byte[] received=new byte[length];
			new DataInputStream(s.getInputStream()).readFully(received);
			// Rethrows any write failure after the echo has been read in full.
			writer.get();
			assertArrayEquals(sent,received);
		}
	}

	private static CompletableFuture<Void> ExchangeAsync(int localPort,int length)
	{
		return CompletableFuture.runAsync(() -> {
			try
			{
				Exchange(localPort,length);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** Two connections on one source and one on another source of the same destination at once. */
	@Test
	public void connectionsOfTwoSourcesExchangeMegabytesBothWays() throws Exception
	{
		// Two forwards are two separate sources of the one destination.
		int localPort=StartForward(echoPort,false);
		int otherSourcePort=StartForward(echoPort,false);
		// Small exchanges first confirm that both forwards are up. Then three exchanges run at
		// once: 2 MB on each forward and 3 MB more on the first, which gives it two connections at
		// the same time.
		Exchange(localPort,1000);
		Exchange(otherSourcePort,1000);
		CompletableFuture.allOf(ExchangeAsync(localPort,2000000),ExchangeAsync(otherSourcePort,2000000),
				ExchangeAsync(localPort,3000000)).get();
	}

	@Test
	public void crc32ForwardDeliversAndABadChecksumIsRefused() throws Exception
	{
		Exchange(StartForward(echoPort,true),2000000);

		ConnectFromDestClient connect=new ConnectFromDestClient();
		connect.destAddress="127.0.0.1";
		connect.destPort=echoPort;
		// A destination-side handler connected straight to the echo service, without the relay.
		// The message's checksum is checked when it is sent.
		DestConnectionHandler handler=new DestConnectionHandler(new UserOutput(),connect,null);
		handler.connect();
		CRC32DataMessage data=new CRC32DataMessage();
		data.buffer="abc".getBytes();
		CRC32 crc32=new CRC32();
		crc32.update(data.buffer);
		data.crc32=crc32.getValue();
		// The correct CRC32 of "abc" is accepted. Raising it by one must make send throw.
		handler.send(data);
		data.crc32++;
		assertThrows(IOException.class,() -> handler.send(data));
		handler.closeSocket();
	}

	@Test
	public void closedDestinationPortIsReportedAndTheSourceKeepsRunning() throws Exception
	{
		// A port that was just freed, so nothing listens there and the destination's connect is
		// refused.
		int localPort=StartForward(FreePort(),false);
		for (int attempt=0;attempt < 2;attempt++)
		{
			try (InputStream is=Connect(localPort).getInputStream())
			{
				// Each refused session ends the local connection at once, so the first read is end
				// of stream.
				assertEquals(-1,is.read(),"the source closes the local connection");
			}
		}
		// At least two, because sourceOutput also holds lines from the other forwards.
		assertTrue(sourceOutput.stream().filter(line -> line.contains("Connection refused")).count() >= 2,sourceOutput.toString());
		// A new forward on the same relay still works after the refusals.
		Exchange(StartForward(echoPort,false),1000);
	}

	/** Each failed try closes its server connection: a source retries every few seconds. */
	@Test
	public void aPCThatIsNotConnectedIsReportedAndLeavesNoConnectionOpen() throws Exception
	{
		GenericSrcClientConfig config=ForwardConfig(echoPort,false);
		config.pcName="nopc";
		// Counts this JVM's open descriptors on Linux. Server and client run in this JVM, so both
		// ends of each try show up here.
		int openFiles=new File("/proc/self/fd").list().length;
		for (int attempt=0;attempt < 10;attempt++)
		{
			SSLConnectionHandler handler=new SSLConnectionHandler(new UserOutput(),config,new Vector<SrcConnectionHandler>());
			// The server knows no nopc for this account, and the handler reports it with this
			// exact message.
			IOException e=assertThrows(IOException.class,() -> handler.connectToServer(true,DEST_CLIENT_TYPES.GENERIC));
			assertEquals("The PC, nopc is not connected to the DalviNia server",e.getMessage());
		}
		// Waits up to five seconds for the closes. Fewer than 10 extra descriptors means the tries
		// did not each leave a connection behind.
		for (int tries=0;tries < 50 && new File("/proc/self/fd").list().length >= openFiles+10;tries++)
			Thread.sleep(100);
		assertTrue(new File("/proc/self/fd").list().length < openFiles+10,"the server and client ends of 10 tries are closed");
	}

	/** Each greeting the server does not answer in time closes its connection. */
	@Test
	public void aGreetingTheServerDoesNotAnswerLeavesNoConnectionOpen() throws Exception
	{
		GenericSrcClientConfig config=ForwardConfig(echoPort,false);
		config.serverPort=StartSilentServer(false);
		// The silent server reads the greeting and never answers, so each try fails after 200 ms.
		config.greetingResponseTimeoutMillis=200;
		int openFiles=new File("/proc/self/fd").list().length;
		for (int attempt=0;attempt < 10;attempt++)
		{
			SSLConnectionHandler handler=new SSLConnectionHandler(new UserOutput(),config,new Vector<SrcConnectionHandler>());
			assertThrows(IOException.class,() -> handler.connectToServer(true,DEST_CLIENT_TYPES.GENERIC));
		}
		for (int tries=0;tries < 50 && new File("/proc/self/fd").list().length >= openFiles+10;tries++)
			Thread.sleep(100);
		assertTrue(new File("/proc/self/fd").list().length < openFiles+10,"the client and server ends of 10 tries are closed");
	}

	/**
	 * Sessions that end mid-transfer, the local client closing first and the local service closing
	 * first, and a source whose server connection goes while the destination still sends to it,
	 * leave an open session of another source, paired last, and its relay connection as they were.
	 */
	@Test
	public void sessionsEndedMidTransferLeaveTheOtherSessionsRunning() throws Exception
	{
		// Test service: for each connection, one thread floods zeros in 64 KiB writes, and another
		// reads 10 bytes and closes the socket. That close also ends the flood.
		ServerSocket service=new ServerSocket(0);
		StartDaemon(() -> {
			while (true)
			{
				try
				{
					Socket socket=service.accept();
					StartDaemon(() -> {
						try
						{
							while (true)
								socket.getOutputStream().write(new byte[65536]);
						}
						catch (IOException e)
						{
						}
					});
					// reads 10 bytes and closes, while the source may still send
					StartDaemon(() -> {
						try (socket)
						{
							socket.getInputStream().readNBytes(10);
						}
						catch (IOException e)
						{
						}
					});
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		int echoForward=StartForward(echoPort,false);
		int serviceForward=StartForward(service.getLocalPort(),false);
		// This echo session must carry data both before and after the other sessions end.
		try (Socket open=Connect(echoForward))
		{
			open.getOutputStream().write("before".getBytes());
			assertArrayEquals("before".getBytes(),open.getInputStream().readNBytes(6));
			// Snapshot of reconnect lines; at the end the count must be the same, so no source
			// lost its server connection.
			long reconnects=sourceOutput.stream().filter(line -> line.contains("reconnect")).count();
			for (int attempt=0;attempt < 3;attempt++)
			{
				try (Socket clientClosesFirst=Connect(serviceForward))
				{
					// The local client reads 1000 bytes of the flood and closes while the service
					// still writes, so the client closes first.
					assertEquals(1000,clientClosesFirst.getInputStream().readNBytes(1000).length);
				}
				// Here the client sends 3 MB. The service reads 10 bytes and closes, so the
				// service closes first.
				try (Socket serviceClosesFirst=Connect(serviceForward))
				{
					CompletableFuture.runAsync(() -> {
						try
						{
							serviceClosesFirst.getOutputStream().write(new byte[3000000]);
						}
						catch (IOException e)
						{
						}
					});
					try
					{
						serviceClosesFirst.getInputStream().readAllBytes();
					}
					catch (IOException e)
					{
						// a reset, as the source closes with the client's data unread
					}
				}
			}
			// A third source, connected to the server through its own handler, with a session to
			// the flooding service.
			GenericSrcClientConfig config=ForwardConfig(service.getLocalPort(),false);
			SSLConnectionHandler goes=new SSLConnectionHandler(new UserOutput(),config,new Vector<SrcConnectionHandler>());
			goes.connectToServer(true,DEST_CLIENT_TYPES.GENERIC);
			try (ServerSocket local=new ServerSocket(0);Socket client=new Socket("localhost",local.getLocalPort()))
			{
				// The session runs on an accepted local socket. Its peer, client, only drains what
				// it gets, so the service keeps sending.
				SrcConnectionHandler session=new SrcConnectionHandler(new UserOutput(),local.accept(),config,goes);
				goes.addSrcConnectionHandler(session);
				session.start();
				CompletableFuture.runAsync(() -> {
					try
					{
						client.getInputStream().transferTo(OutputStream.nullOutputStream());
					}
					catch (IOException e)
					{
					}
				});
				// The echo session of another source still works while the flood runs.
				Exchange(echoForward,1000);
				// Ends this source's server connection while the destination still sends it data.
				// The sleep gives the server and the destination time to handle that.
				goes.stopHandlerThread();
				Thread.sleep(1000);
			}
			open.getOutputStream().write("after".getBytes());
			assertArrayEquals("after".getBytes(),open.getInputStream().readNBytes(5));
			Exchange(echoForward,100000);
			// No forward reconnected, so the echo forward's relay connection is the one it had
			// before.
			assertEquals(reconnects,sourceOutput.stream().filter(line -> line.contains("reconnect")).count(),sourceOutput.toString());
		}
		// Closing the socket makes accept fail, which ends the service's loop.
		service.close();
	}

	@Test
	public void dataRightAfterTheConnectAndAServiceThatClosesFirstArrive() throws Exception
	{
		ServerSocket service=new ServerSocket(0);
		// The service sends "BYE\n" and closes at once on each connection. So the data comes right
		// after the connect, and the service closes before the client has read anything.
		StartDaemon(() -> {
			while (true)
			{
				try (Socket socket=service.accept())
				{
					socket.getOutputStream().write("BYE\n".getBytes());
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		int localPort=StartForward(service.getLocalPort(),false);
		for (int attempt=0;attempt < 5;attempt++)
		{
			try (Socket socket=Connect(localPort))
			{
				// All four bytes must arrive before end of stream, on five connections in a row.
				assertArrayEquals("BYE\n".getBytes(),socket.getInputStream().readAllBytes());
			}
		}
		service.close();
	}

	/**
	 * Starts an anonymous SSL server that answers the greeting of each connection when greets, then
	 * reads and answers nothing more until the client closes; returns its port.
	 */
	private static int StartSilentServer(boolean greets) throws IOException
	{
		// Same anonymous setup as the real server, so SSLConnectionHandler can complete the
		// handshake with it.
		Server.EnableAnonymousCipherSuites();
		SSLServerSocket silent=(SSLServerSocket)SSLServerSocketFactory.getDefault().createServerSocket(0);
		silent.setEnabledCipherSuites(Server.ANONYMOUS_CIPHERSUITE);
		StartDaemon(() -> {
			while (true)
			{
				try
				{
					Socket socket=silent.accept();
					StartDaemon(() -> {
						try (socket)
						{
							ObjectMover mover=new ObjectMover();
							DataInputStream dis=new DataInputStream(socket.getInputStream());
							// Reads the greeting. The reply, when there is one, lists no
							// destinations.
							mover.getObject(dis);
							SrcClientServerGreetingResponseV2 response=new SrcClientServerGreetingResponseV2();
							response.destClientsDetails=new Vector<DestClientDetails>();
							if (greets)
								mover.sendObject(new DataOutputStream(socket.getOutputStream()),response);
							// Reads until the client closes, so only a timeout on the client side
							// can end a wait for an answer.
							while (true)
								mover.getObject(dis);
						}
						catch (IOException e)
						{
						}
					});
				}
				catch (IOException e)
				{
					return;
				}
			}
		});
		return silent.getLocalPort();
	}

	/** A session whose connect the server does not answer in time fails, instead of waiting for good. */
	@Test
	public void aConnectTheServerDoesNotAnswerFailsTheSession() throws Exception
	{
		GenericSrcClientConfig config=ForwardConfig(echoPort,false);
		// This server greets, so connectToServer succeeds, but the connect that follows gets no
		// answer.
		config.serverPort=StartSilentServer(true);
		config.connectSrcAndDestAtServerResponseTimeoutMillis=1000;
		SSLConnectionHandler handler=new SSLConnectionHandler(new UserOutput(),config,new Vector<SrcConnectionHandler>());
		handler.connectToServer(false,DEST_CLIENT_TYPES.GENERIC);
		// The handler's 1000 ms timeout must end the wait. The 20-second limit turns a wait with
		// no end into a test failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20),() -> assertThrows(IOException.class,() -> handler.connectSrcAndDestAtServer(config)));
		handler.stopHandlerThread();
	}

	/** Starts mainClass of the build in a JVM of its own with the home folder home, its output one stream. */
	private static Process StartJava(File home,String mainClass,String... args) throws IOException
	{
		// The child JVM runs the same java binary and class path as this test, with user.home set
		// to the given folder.
		String[] command=new String[] { System.getProperty("java.home")+"/bin/java","-Duser.home="+home,"-cp",
				System.getProperty("java.class.path"),mainClass };
		String[] all=Arrays.copyOf(command,command.length+args.length);
		System.arraycopy(args,0,all,command.length,args.length);
		Process process=new ProcessBuilder(all).redirectErrorStream(true).start();
		// Closing standard input gives the child no input, as with the setIn call in the class
		// setup.
		process.getOutputStream().close();
		return process;
	}

	/**
	 * With a key store and no anonymous SSL, a destination client that connects by the name the
	 * server's certificate holds gets in, one that connects by another name of the same host not.
	 */
	@Test
	public void aServerCertificateForAnotherHostNameIsRefused() throws Exception
	{
		File home=Files.createTempDirectory("certificate").toFile();
		File keyStore=new File(home,"server.jks");
		// Creates a self-signed RSA key pair for CN=localhost in a JKS store. keytool must exit
		// with 0.
		assertEquals(0,new ProcessBuilder(System.getProperty("java.home")+"/bin/keytool","-genkeypair","-storetype","JKS",
				"-keystore",keyStore.getPath(),"-storepass","changeit","-keypass","changeit","-dname","CN=localhost",
				"-keyalg","RSA","-validity","2").start().waitFor());
		int port=FreePort();
		Process server=StartJava(home,"dalvinia.server.Server","--server_port",""+port,"--keystore_file",keyStore.getPath(),
				"--keystore_password","changeit","--disable_anonymous_ssl");
		try
		{
			// Returns once the server accepts TCP connections.
			Connect(port).close();
			for (String serverName:new String[] { "localhost","127.0.0.1" })
			{
				Process client=StartJava(home,"dalvinia.destclient.GenericDestClient","--server_name",serverName,"--server_port",""+port,
						"--username","alice","--password","secret","--pc_name","certpc","--truststore_file",keyStore.getPath(),
						"--disable_anonymous_ssl");
				String output="";
				BufferedReader reader=new BufferedReader(new InputStreamReader(client.getInputStream()));
				// Reads the client's output until it shows the greeting or a reconnect, or until
				// end of stream.
				for (String line;!output.contains("Received Greeting") && !output.contains("reconnect") && (line=reader.readLine())!=null;)
					output+=line+"\n";
				client.destroyForcibly();
				// Only the client that connected as localhost gets the greeting.
				assertEquals(serverName.equals("localhost"),output.contains("Received Greeting"),output);
			}
		}
		finally
		{
			// Runs even when an assertion fails, so the server process does not outlive the test.
			server.destroyForcibly();
		}
	}
}
