package dalvinia.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Runs a system command and blocks until it ends. Its standard output and error are collected
 * while it runs, so the command never blocks on a full pipe, and can be read at any time, all of
 * it or only what was not read before.
 */
public class ShellCmd
{
	private boolean debug;
	private Process process;
	private int processExitValue;
	private final StringBuffer stdOut = new StringBuffer();
	private final StringBuffer stdErr = new StringBuffer();
	private int stdOutRead;
	private int stdErrRead;

	public ShellCmd()
	{
		this(false);
	}

	public ShellCmd(boolean debug)
	{
		this.debug = debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * @return the exit code of the command
	 */
	public int runSysCmd(String[] cmd) throws IOException, InterruptedException
	{
		if (debug)
			System.out.println("CMD: " + String.join(" ", cmd));
		stdOut.setLength(0);
		stdErr.setLength(0);
		stdOutRead = 0;
		stdErrRead = 0;
		process = Runtime.getRuntime().exec(cmd);
		Thread outReader = Collect(process.getInputStream(), stdOut);
		Thread errReader = Collect(process.getErrorStream(), stdErr);
		processExitValue = process.waitFor();
		outReader.join();
		errReader.join();
		if (debug)
			System.out.println("EXIT: " + processExitValue + "\nSTDOUT: " + stdOut + "\nSTDERR: " + stdErr);
		return processExitValue;
	}

	public int runSysCmd(Vector<String> cmd) throws IOException, InterruptedException
	{
		return runSysCmd(cmd.toArray(new String[0]));
	}

	private static Thread Collect(final InputStream is, final StringBuffer buffer)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				byte[] bytes = new byte[4096];
				int count;
				try
				{
					while ((count = is.read(bytes)) != -1)
						buffer.append(new String(bytes, 0, count, StandardCharsets.UTF_8));
				}
				catch (IOException e)
				{
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Writes to the standard input of the running command.
	 */
	public void sendToProcess(byte[] bytes) throws IOException
	{
		if (process == null)
			throw new IOException("No process is running");
		OutputStream os = process.getOutputStream();
		os.write(bytes);
		os.flush();
	}

	public int getProcessExitValue()
	{
		return processExitValue;
	}

	public String getStdOut()
	{
		return stdOut.toString();
	}

	public String getStdErr()
	{
		return stdErr.toString();
	}

	/**
	 * @param onlyNew when true only the text not returned by an earlier call is returned
	 */
	public synchronized String getStdOut(boolean onlyNew)
	{
		if (!onlyNew)
			return getStdOut();
		String text = stdOut.substring(stdOutRead);
		stdOutRead += text.length();
		return text;
	}

	public synchronized String getStdErr(boolean onlyNew)
	{
		if (!onlyNew)
			return getStdErr();
		String text = stdErr.substring(stdErrRead);
		stdErrRead += text.length();
		return text;
	}
}
