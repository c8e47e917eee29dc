/*
 * Starts this class's own main in a child JVM through RunJava and checks the exit code, both
 * output streams and the visible command line. The child writes about 100 KB to each stream, so
 * the run only finishes if both streams are read while the child runs.
 */
package dalvinia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RunJavaTest {
	/**
	 * The child program: more output on each stream than a pipe holds, then exit code 7.
	 */
	public static void main(String[] args) {
		// The first line is the child's own command line, so the test can check what the process
		// list shows.
		System.out.println(ProcessHandle.current().info().commandLine().orElse("none"));
		String line = "x".repeat(1000);
		for (int i = 0; i < 100; i++) {
			System.out.println(line);
			System.err.println(line);
		}
		System.out.println("args " + String.join(" ", args));
		System.exit(7);
	}

	@Test
	void childJvmRunsWithItsOutputDrained() {
		RunJava runJava = new RunJava(RunJavaTest.class.getName(), new String[] { "--config_password", "secret" });
		// The timeout fails the test instead of hanging if the child blocks on a full pipe.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> runJava.startJava(true));
		assertEquals(7, runJava.getReturnCode());
		assertTrue(runJava.getStdOut().endsWith("args --config_password secret\n"));
		// Each stderr line is 1000 x's plus a newline: 100 × 1001 = 100100 characters.
		assertEquals(100 * 1001, runJava.getStdErr().length());
		String commandLine = runJava.getStdOut().lines().findFirst().get();
		assertTrue(commandLine.contains("java"), commandLine);
		assertFalse(commandLine.contains("secret"), "what other users see in the process list: " + commandLine);
	}
}
