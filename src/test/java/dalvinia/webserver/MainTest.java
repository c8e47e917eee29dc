/*
 * Points user.home at a temporary folder and saves a WebServerConfig there with the row and full
 * logs switched off. It then starts Main on a free port, as Main starts from saved settings, and
 * posts a failed login. The access log must record the failure, while rowLog.txt and all.txt must
 * not exist.
 */
package dalvinia.webserver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvinia.destclient.DestClient;

/**
 * J11 started as webserver.Main starts it, from saved settings: each logging switch decides
 * whether its file is written.
 */
class MainTest {
	@TempDir
	File dir;

	@Test
	void switchedOffLogFilesAreNotWritten() throws Exception {
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.getPath());
		try {
			WebServerConfig config = new WebServerConfig();
			config.webLogPath = dir.getPath();
			config.enableRowLogFile = false;
			config.enableFullLogFile = false;
			config.save("dalvinia.webserver.cfg", true, DestClient.GetDefaultEncryptKey());
			int port;
			// The port comes from a socket bound to port 0 and is released before Main binds it.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			Thread server = new Thread(() -> {
				try {
					// Exceptions from Main are ignored. A server that never starts surfaces as the
					// connect loop below giving up.
					new Main(new String[] {"--port", "" + port, "--webroot", "webroot", "--username", "me", "--password", "secret99"});
				} catch (Exception e) {
				}
			});
			server.setDaemon(true);
			server.start();
			// Retries the connection every 100 ms and rethrows the IOException after 101 failures,
			// about 10 seconds. A failed assertion is not an IOException, so it ends the test at
			// once.
			for (int tries = 0;; tries++) {
				try (Socket socket = new Socket("localhost", port)) {
					socket.getOutputStream().write(WorkerThreadTest.Post("/index.html", "username=me&password=wrong", "").getBytes());
					// A wrong password still gets a 200 answer, because the server replies with a
					// page and not an error status.
					assertTrue(new String(socket.getInputStream().readAllBytes()).startsWith("HTTP/1.0 200"));
					break;
				} catch (IOException e) {
					if (tries > 100)
						throw e;
					Thread.sleep(100);
				}
			}
			// Waits long enough for the loggers to write their files.
			Thread.sleep(1500); // the file loggers write when they close
			assertTrue(Files.readString(new File(dir, "access.txt").toPath()).contains("Login failed for username me"));
			assertFalse(new File(dir, "rowLog.txt").exists());
			assertFalse(new File(dir, "all.txt").exists());
		} finally {
			System.setProperty("user.home", userHome);
		}
	}
}
