/*
 * Logs messages to an optional UserOutput and, with a timestamp, to an optional log file. The
 * first println after the writer was closed reopens the file in append mode and starts a one-shot
 * Timer that closes it about a second later. Messages in a burst share one open writer, and the
 * file stays closed between bursts. println and the timer task lock the same object, so the writer
 * is never closed in the middle of a line. The level methods add a prefix of equal width;
 * error(Exception) can also log one line per stack frame.
 */
package dalvinia.lib.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dalvinia.UserOutput;
import dalvinia.lib.gui.StatusListener;
import dalvinia.webserver.WebServerUserOutputInterface;

public class FileLogger implements WebServerUserOutputInterface
{
	private File logFile;
	private UserOutput uo;
	/**
	 * Either the open writer or null; println sets it and the close timer clears it.
	 */
	private PrintWriter pw = null;
	private Timer fileCloseTimer;
	/**
	 * Used only inside the synchronized println, so SimpleDateFormat is never shared across
	 * threads at the same time.
	 */
	private SimpleDateFormat date_format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
	private boolean stackTraceEnabled = false;

	/**
	 * setLogFile creates the file if it is missing and throws if it exists but is not writable.
	 */
	public FileLogger(File logFile, UserOutput uo) throws IOException
	{
		this.logFile = logFile;
		this.uo = uo;
		setLogFile(logFile);
	}

	public FileLogger(File logFile) throws IOException
	{
		this(logFile, null);
	}

	/**
	 * With neither a file nor a UserOutput, println does nothing until one is set.
	 */
	public FileLogger() throws IOException
	{
		this(null, null);
	}

	/**
	 * A writer that is already open is not closed here, so lines keep going to the previous file
	 * until the timer closes it.
	 */
	public void setLogFile(File logFile) throws IOException
	{
		this.logFile = logFile;
		if (logFile != null)
		{
			if (!logFile.exists())
			{
				// createNewFile does not create missing parent directories; in that case it throws
				// IOException.
				logFile.createNewFile();
			}
			else if (!logFile.canWrite())
			{
				throw new IOException("No write access to " + logFile);
			}
		}
	}
	
	public void setUserOutput(UserOutput uo)
	{
		this.uo = uo;
	}
	
	public synchronized void println(String message)
	{
		if (uo != null)
		{
			uo.println(message);
		}
		// A file with an empty name is treated as no file.
		if (pw == null && logFile != null && logFile.getName().length() > 0)
		{
			try
			{
				pw = new PrintWriter(new FileWriter(logFile, true));
				// Schedule files close timer
				fileCloseTimer = new Timer();
				// The 1000 ms delay counts from the message that opened the writer, not from the
				// last one; later messages reopen the file.
				fileCloseTimer.schedule(new TimerTask()
				{
						public void run()
						{
							// The logger's lock, which println holds while it writes
							synchronized(FileLogger.this)
							{
								if (pw != null)
								{
									pw.close();
								}
								pw = null;
								// Ends this timer's thread; the next println starts a new timer
								fileCloseTimer.cancel();
							}
						}
				}, 1000);					 
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if (pw != null)
		{
			Date resultdate = new Date(System.currentTimeMillis());
			// Each line is the formatted time, ": ", then the message, which already carries its
			// level prefix when it comes from the level methods.
			pw.println(date_format.format(resultdate) + ": " + message);
		}
	}

	public void debug(String message)
	{
		println("DEBUG   : " + message);
	}

	public void info(String message)
	{
		println("INFO    : " + message);
	}

	public void warning(String message)
	{
		println("WARNING : " + message);
	}

	public void error(String message)
	{
		println("ERROR   : " + message);
	}

	public void setUserOutputExpertMode(boolean expertMode)
	{
		if (uo != null)
		{
			uo.setExpertMode(expertMode);
		}
	}

	public void setUserOutputObject(StatusListener userOutputObject)
	{
		if (uo != null)
		{
			uo.setUserOutputObject(userOutputObject);
		}
	}

	public void error(Exception e)
	{
		// A null exception is logged as fixed text instead of throwing.
		if (e == null)
		{
			error("Undefined error (Null exception object)");
			return;
		}
		error(e.getMessage());

		if (stackTraceEnabled)
		{
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			for (final StackTraceElement stackTraceElement : stackTraceElements)
			{
				// Each stack frame becomes its own error line, with fields separated by colons.
				error(stackTraceElement.getClass() + ":" + stackTraceElement.getClassName() + ":" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ":" + stackTraceElement.getMethodName());
			}
		}
	}	

	/**
	 * Stack traces are off until this is called with true.
	 */
	public void enableStackTrace(boolean stackTraceEnabled)
	{
		this.stackTraceEnabled = stackTraceEnabled;
	}	
}
