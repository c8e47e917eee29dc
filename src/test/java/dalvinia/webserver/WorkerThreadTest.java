/*
 * Each test calls start, which copies webroot into a temporary root, wires four FileLoggers to
 * files next to that root and runs runServer on a free port in a daemon thread. stop closes the
 * server socket after each test. Requests go over raw sockets. Head and Body split an answer at
 * its first blank line, and Post builds a form POST with an optional cookie header line. The tests
 * cover serving files and refusing paths outside the root, the login round trip with a session
 * cookie, and the file cache.
 */
package dalvinia.webserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.lib.io.FileLogger;

/**
 * J11: the web server set up as webserver.Main sets it up, on a free port, asked over a socket.
 */
class WorkerThreadTest {
	@TempDir
	Path dir;
	WebServer webServer;
	int port;
	File root;

	void start(String username, String password) throws Exception {
		root = dir.resolve("root").toFile();
		root.mkdir();
		// webroot is resolved against the working folder, and each entry is copied into the root
		// under the same name.
		for (File file : new File("webroot").listFiles()) {
			Files.copy(file.toPath(), new File(root, file.getName()).toPath());
		}
		webServer = new WebServer();
		webServer.setClientTimeoutSeconds(600);
		webServer.setRowFileLogger(new FileLogger(dir.resolve("rowLog.txt").toFile()));
		webServer.setAccessFileLogger(new FileLogger(dir.resolve("access.txt").toFile()));
		webServer.setStdOutLogger(new FileLogger(dir.resolve("stdout.txt").toFile()));
		webServer.setAllFileLogger(new FileLogger(dir.resolve("all.txt").toFile()));
		// An empty username switches login off. addValidClient is still called, with the empty
		// strings.
		webServer.setLoginSecurity(username.length() > 0);
		webServer.setRootDir(root);
		webServer.addValidClient(username, password);
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				webServer.runServer(port);
			} catch (IOException e) {
				// closed by the test
			}
		});
		server.setDaemon(true);
		server.start();
		// Waits up to about 5 seconds for ss to exist and be bound, so that requests do not race
		// the server start.
		for (int i = 0; i < 100 && (webServer.ss == null || !webServer.ss.isBound()); i++) {
			Thread.sleep(50);
		}
	}

	@AfterEach
	void stop() throws IOException {
		// Clears the running flag before closing the socket. The IOException that the closed
		// socket raises in runServer is caught by the server thread's lambda.
		webServer.webServerRunning = false;
		webServer.ss.close();
	}

	/** Sends a raw request and returns the whole answer. */
	byte[] request(String text) throws IOException {
		// readAllBytes returns only when the server closes the connection, so each request needs
		// an answer that ends with a close.
		try (Socket socket = new Socket("localhost", port)) {
			OutputStream os = socket.getOutputStream();
			// ISO-8859-1 turns each char into exactly one byte.
			os.write(text.getBytes(StandardCharsets.ISO_8859_1));
			os.flush();
			return socket.getInputStream().readAllBytes();
		}
	}

	static String Head(byte[] answer) {
		String text = new String(answer, StandardCharsets.ISO_8859_1);
		// When the answer has no blank line, indexOf gives -1 and substring throws.
		return text.substring(0, text.indexOf("\r\n\r\n"));
	}

	static byte[] Body(byte[] answer) {
		String text = new String(answer, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 decodes one char per byte, so the string index of the blank line is also the
		// byte index. Example: for "HTTP/1.0 200 OK\r\n\r\nab" the blank line starts at 15, and
		// the body starts at 19.
		return Arrays.copyOfRange(answer, text.indexOf("\r\n\r\n") + 4, answer.length);
	}

	String page(String name) throws IOException {
		return Files.readString(new File(root, name).toPath());
	}

	static String Post(String path, String body, String cookie) {
		// cookie is either a whole header line ending in CRLF or "". Content-Length uses the char
		// count, which equals the byte count only for ASCII bodies.
		return "POST " + path + " HTTP/1.0\r\nReferer: http://localhost/client.jar\r\n" + cookie
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	void servesFilesUnderTheRootOnly() throws Exception {
		start("", "");
		// 300000 bytes from seed 1 give the same binary file on every run, which checks byte-exact
		// serving of a large jar.
		byte[] jar = new byte[300000];
		new Random(1).nextBytes(jar);
		Files.write(new File(root, "client.jar").toPath(), jar);
		// secret.txt sits in the parent of the root, exactly where one "../" from the root would
		// lead.
		Files.writeString(dir.resolve("secret.txt"), "secret");

		byte[] answer = request("GET / HTTP/1.0\r\n\r\n");
		assertTrue(Head(answer).startsWith("HTTP/1.0 200 OK"));
		assertEquals(page("index.html"), new String(Body(answer)));
		answer = request("GET /client.jar HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(Head(answer).contains("Content-Type: application/java-archive"));
		assertArrayEquals(jar, Body(answer));

		// Both the plain and the percent-encoded parent step must be refused with 403, and neither
		// may leak the file's contents.
		for (String path : new String[] {"/../secret.txt", "/%2e%2e/secret.txt"}) {
			answer = request("GET " + path + " HTTP/1.0\r\n\r\n");
			assertTrue(Head(answer).startsWith("HTTP/1.0 403 Forbidden"), path);
			assertTrue(!new String(answer).contains("secret\n"));
		}
		assertTrue(Head(request("GET /missing.jar HTTP/1.0\r\n\r\n")).startsWith("HTTP/1.0 404 Not Found"));
		// The 404 body is message.html with ARG0 replaced by the reason.
		assertEquals(page("message.html").replace("ARG0", "File not found."), new String(Body(request("GET /missing.jar HTTP/1.0\r\n\r\n"))));
		assertTrue(Head(request("DELETE /index.html HTTP/1.0\r\n\r\n")).startsWith("HTTP/1.0 405"));
		// With login off, a POST is answered with unhandled_post.html.
		assertEquals(page("unhandled_post.html"), new String(Body(request(Post("/", "a=b", "")))));
	}

	@Test
	void loginRoundTripWithCookie() throws Exception {
		start("me", "secret99");
		// With login on, a request without a session gets the login page, whether it is a GET or a
		// POST without credentials.
		assertEquals(page("login.html"), new String(Body(request("GET /index.html HTTP/1.0\r\n\r\n"))));
		assertEquals(page("login.html"), new String(Body(request(Post("/", "a=b", "")))));
		assertEquals(page("login_failed.html"), new String(Body(request(Post("/client.jar", "username=me&password=wrong", "")))));

		// %39%39 decodes to "99", so this succeeds only if the form value is URL-decoded to
		// secret99. Success redirects with 302 to the posted path and sets a cookie.
		String head = Head(request(Post("/client.jar", "username=me&password=secret%39%39", "")));
		assertTrue(head.startsWith("HTTP/1.0 302"));
		assertTrue(head.contains("\r\nLocation: /client.jar"), head);
		// Captures name=value up to the first semicolon or CR.
		Matcher cookie = Pattern.compile("Set-Cookie: (DalviNiaSession=[^;\r]+)").matcher(head);
		assertTrue(cookie.find());

		byte[] answer = request("GET /index.html HTTP/1.0\r\nCookie: " + cookie.group(1) + "\r\n\r\n");
		assertEquals(page("index.html"), new String(Body(answer)));
		// A cookie value the server did not issue falls back to the login page.
		answer = request("GET /index.html HTTP/1.0\r\nCookie: DalviNiaSession=guessed\r\n\r\n");
		assertEquals(page("login.html"), new String(Body(answer)));

		// The session cookie must be found in the middle of a "; "-separated list.
		answer = request("GET /index.html HTTP/1.0\r\nCookie: theme=dark; " + cookie.group(1) + "; lang=en\r\n\r\n");
		assertEquals(page("index.html"), new String(Body(answer)), "the session cookie among others");

		Thread.sleep(1500); // the file loggers write when they close
		assertTrue(Files.readString(dir.resolve("access.txt")).contains("Client logged in"));
		assertTrue(Files.readString(dir.resolve("access.txt")).contains("Login failed for username me"));
		assertTrue(Files.readString(dir.resolve("rowLog.txt")).contains("\"GET /index.html HTTP/1.0\" 200 OK"));
	}

	@Test
	void contentsSetInTheCacheAreServed() throws Exception {
		start("", "");
		webServer.setFileContentsInCache(new File(root, "index.html"), "new".getBytes());
		assertEquals("new", new String(Body(request("GET /index.html HTTP/1.0\r\n\r\n"))));
	}

	@Test
	void contentsSetForACachedFileCountInTheCacheSize() throws Exception {
		start("", "");
		FileCache fileCache = webServer.getFileCache();
		// Trace: a caches 10 bytes, setFile counts a's 10 new bytes in its place, and fetching b
		// would make 20 > 15, so only one file can stay cached.
		fileCache.setMaxCacheSize(15);
		File a = new File(root, "a.txt");
		File b = new File(root, "b.txt");
		Files.writeString(a.toPath(), "0123456789");
		Files.writeString(b.toPath(), "0123456789");
		fileCache.getFile(a);
		fileCache.setFile(a, "9876543210".getBytes());
		fileCache.getFile(b);
		assertEquals(1, fileCache.getCachedFileCount(), "10 + 10 bytes do not fit in 15");
	}
}
