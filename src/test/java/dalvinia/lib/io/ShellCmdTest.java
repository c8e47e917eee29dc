/*
 * Runs a shell command through ShellCmd and checks its exit code and both output streams.
 */
package dalvinia.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShellCmdTest
{
	@Test
	void exitCodeAndOutput() throws Exception
	{
		ShellCmd shellCmd = new ShellCmd();
		int exitCode = shellCmd.runSysCmd(new String[] { "sh", "-c", "echo out; echo err >&2; exit 3" });
		assertEquals(3, exitCode);
		assertEquals(3, shellCmd.getProcessExitValue());
		assertEquals("out\n", shellCmd.getStdOut(true));
		// getStdOut(true) returns only output not returned by an earlier such call, while
		// getStdOut() returns all of it.
		assertEquals("", shellCmd.getStdOut(true));
		assertEquals("out\n", shellCmd.getStdOut());
		assertEquals("err\n", shellCmd.getStdErr());
	}
}
