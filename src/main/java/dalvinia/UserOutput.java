package dalvinia;

import dalvinia.lib.cmdline.CmdLineHelpException;
import dalvinia.lib.gui.StatusListener;

/**
 * Provides to the end (admin) user debugging and error messages on the status
 * window if started in GUI mode or on the stdout/stderr output if started
 * in console mode. 
 */

public class UserOutput implements StatusListener
{
	/**
	 * Prefixes to make output lines nicer to read. Keeps the text aligned. 
	 */
	public static final String DEBUG_PREFIX="DEBUG  : ";
	public static final String INFO_PREFIX   ="INFO   : ";
	public static final String WARNING_PREFIX="WARNING: ";
	public static final String ERROR_PREFIX  ="ERROR  : ";
		
	private StatusListener userOutputObject;
	private boolean expertMode;
	
	public UserOutput()
	{
		this.userOutputObject=null;
	}
	
	public UserOutput(StatusListener userOutputObject)
	{
		this.userOutputObject=userOutputObject;
	}
	
	public void setUserOutputObject(StatusListener userOutputObject)
	{
		this.userOutputObject=userOutputObject;
	}
	
	public void setExpertMode(boolean expertMode)
	{
		this.expertMode=expertMode;
	}

	/**
	 * Used for debugging purposes. Output only in expert mode.
	 * 
	 * @param line - Debugging information
	 */
	public void debug(String line)
	{
		if (expertMode)
			println(DEBUG_PREFIX + line);
	}

	/**
	 * Informational messages to let the user know about the current state of
	 * the system.
	 * 
	 * @param line - Information about the system status
	 */
	public void info(String line)
	{
		println(INFO_PREFIX  +line);
	}
	
	/**
	 * Informational messages to let the user know about the current state of
	 * the of the system from  persistent place
	 * 
	 * @param line - Information about the system status
	 */
	public void info_persistent(String line)
	{
		println_persistent(INFO_PREFIX  +line);
	}

	/**
	 * Warning messages to let the user know about the current system warnings.
	 * 
	 * @param line -  System warning message to log
	 */
	public void warning(String line)
	{
		println(WARNING_PREFIX+line);
	}

	/**
	 * Error messages if this are currently any system error
	 * 
	 * @param line - System error message to log
	 */
	public void error(String line)
	{
		println_persistent(ERROR_PREFIX +line);
	}
	
	/**
	 * simply print the line without prefix
	 * 
	 * @param line - line to print
	 */
	public void println(String line)
	{
		if (userOutputObject!=null)
			userOutputObject.println(line);
		else System.out.println(line);
	}
	
	/**
	 * simply print the line without prefix, from persistent place
	 * 
	 * @param line - line to print
	 */
	public void println_persistent(String line)
	{
		if (userOutputObject!=null)
			userOutputObject.println_persistent(line);
		else System.out.println(line);
	}	

	/**
	 * Print an exception. If expert mode is activated, a complete stack trace will be printed
	 * 
	 * @param e - Exception to print 
	 */
	public void error(Exception e) 
	{
		if (e==null)
		{
			println_persistent(ERROR_PREFIX + " Undefined error (Null exception object)");
			return;		
		}
		
		if (userOutputObject!=null)
		{
			userOutputObject.println_persistent(e.getMessage());
			
			if (expertMode)
			{
				StackTraceElement[] stackTraceElements=e.getStackTrace();
			
				for(StackTraceElement stackTraceElement : stackTraceElements)
				{
					userOutputObject.println_persistent(
					"" + stackTraceElement.getClass() + ":" + stackTraceElement.getClassName() +  ":" + 
					stackTraceElement.getFileName() +  ":" + stackTraceElement.getLineNumber() + ":" +
					stackTraceElement.getMethodName());
				}
			}
		}
		else // Console output
		{
			// CmdLineHelp objects contain information on how to use the application
			// and should be printed without ERROR prefix, because it will look more
			// user-friendly.
			if (e instanceof CmdLineHelpException)
				println_persistent(INFO_PREFIX  + e.getMessage());				
			else
				println_persistent(ERROR_PREFIX + e.getMessage());
			
			if (expertMode)
				e.printStackTrace();
		}
	}
}
