package service_manager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import dalvinia.lib.io.FileIO;
import dalvinia.lib.io.ShellCmd;

public class LinuxPlatformHandler extends PlatformHandler
{
	// List of candidate rc.local files. The Linux distribution needs to contain one of these
	// files in order for the service manager to work.
	public static String[] RC_LOCAL_LOCATIONS = { "/etc/rc.local", "/etc/rc.d/rc.local" };
	
	// Output from running external processes.
	String stdOut;
	String stdErr;
	
	// File objects representing locations on the filesystem.
	File rcLocalFilePath;                 // Directory containing the rc.local file.
	File rcLocalFile;                     // Normal rc.local file.
	File tmpPath;			                  // Path to write temporary files to.
	File tmpRCLocalFile;				          // Temporary copy of normal rc.local file.
	File serviceManagerRCLocalFile;       // sm.rc.local - rc.local for the service manager.
	File tmpServiceManagerRCLocalFile;    // Temporary copy of sm.rc.local 
	File dalviNiaJarFile;                  // dalvinia.jar file. 
	File enterPasswordExeFile;            // Runs the password dialog using dalvinia.jar
	File tmpScriptFile;                   // A temporary file for executing commands. 
	
	// The user's current working directory.
	String userDir;
	
	public LinuxPlatformHandler(ServiceConfiguration serviceConfiguration)	throws ServiceManagerException
	{
		// Call the base class.
		super(serviceConfiguration);
		
		if (!isPlatformSupported())
		{
			return;
		}
		
		// Check that sudo is installed.
		if (!isSudoInstalled())
		{
			throw new ServiceManagerException("The Linux platform does not have sudo installed." +
				" This is required for the service manager");
		}
		
		// Store path to JAR file.
		userDir = System.getProperty("user.dir");
		dalviNiaJarFile = new File(userDir, "dalvinia.jar");
		if (!dalviNiaJarFile.isFile())
		{
			throw new ServiceManagerException("Unable to find the dalvinia.jar file." +
				" Expected to find it in " + userDir);
		}
		
		// look for the rc.local file.
		boolean foundRCLocalFile = false;
		for (String path : RC_LOCAL_LOCATIONS)
		{
			rcLocalFile = new File(path);
			if (rcLocalFile.isFile())
			{
				foundRCLocalFile = true;
				break;
			}
		}
		
		// Failed to find the rc.local file
		if (!foundRCLocalFile)
		{
			throw new ServiceManagerException("Unable to find rc.local file on this Linux distribution.");
		}
		
		// Store the path to the rc.local file.
		rcLocalFilePath = new File(rcLocalFile.getParent());
		
		// Check the rc.local file path exists.
		if (!rcLocalFilePath.isDirectory())
		{
			throw new ServiceManagerException(rcLocalFilePath.getAbsolutePath() + " is not a directory");
		}
		
		// setup the temporary location.
		tmpPath = new File(System.getProperty("java.io.tmpdir"));
		if (!tmpPath.isDirectory())
		{
			throw new ServiceManagerException(tmpPath + " path not found.");
		}
		
		// Setup temporary location to allow us to write files.
		if (!tmpPath.canWrite())
		{
			throw new ServiceManagerException("Unable to write to the " + tmpPath.getAbsolutePath() +
				" path on this machine.");
		}

		// Setup temporary script file.
		String user = System.getProperty("user.name");
		tmpScriptFile = new File(tmpPath, user + ".tmp.sh");
		
		// Setup the sub-tmp-directory for this user.
		tmpPath = new File(tmpPath, user);
		if (tmpPath.exists())
		{
			Vector<String> commands = new Vector<String>();
			commands.add("rm -rf " + tmpPath);
			
			userCmd(commands);
		}
		
		// Create the sub-tmp-directory.
		if (!tmpPath.mkdir())
		{
			throw new ServiceManagerException("Failed to create the " + tmpPath + " directory.");
		}
		
		// Setup temporary script file.
		tmpScriptFile = new File(tmpPath, "tmp.sh");
		
		// Store location of temporary rc.local file.
		tmpRCLocalFile = new File(tmpPath.getAbsolutePath(), "rc.local");
		
		// Copy the rc.local file to the temp location.
		copyRCLocalToTmp();
		
		// Store the service manager's rc.local file path.
		serviceManagerRCLocalFile = new File(rcLocalFilePath.getAbsolutePath(), "sm.rc.local");
		tmpServiceManagerRCLocalFile = new File(tmpPath.getAbsolutePath(), "sm.rc.local");
		
		// Create the temp service manager's rc.local file.
		if (!tmpServiceManagerRCLocalFile.isFile())
		{
			createFile(tmpServiceManagerRCLocalFile);
		}
		
		// Setup the file that will prompt for the user's password.
		// We set SUDO_ASKPASS to this file each time we call rootCmd.
		enterPasswordExeFile = new File(tmpPath, "pw.sh");
		
		// Delete password enter from last run.
		if (enterPasswordExeFile.isFile() && !enterPasswordExeFile.delete())
		{
			throw new ServiceManagerException("Unable to delete " + enterPasswordExeFile.getAbsolutePath());
		}
		
		// Create the shell script to run dalvinia's password dialog.
		createEnterPasswordFile();
	}
	
	boolean isSudoInstalled()
	{
		// Calls "which sudo" to check for sudo installation.
		boolean sudoInstalled = false;
		try
		{
			ShellCmd shellCmd;
			Vector<String> args = new Vector<String>();
			args.add("which");
			args.add("sudo");
			shellCmd = runSystemCommand(args);
			if (shellCmd.getProcessExitValue() == 0)
			{
				sudoInstalled = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sudoInstalled;
	}
	
	void createFile(File f) throws ServiceManagerException
	{
		// Simple routine to create a file and throw a ServiceManagerException if it fails.
		String errorMessage = "Unable to create the " + f.getAbsolutePath() + " file";
		try
		{
			if (!f.createNewFile())
			{
				throw new ServiceManagerException(errorMessage);
			}
		}
		catch (IOException e)
		{
			throwServiceManagerException(errorMessage, e);
		}
	}
	
	public void throwServiceManagerException(String message, Exception e) throws ServiceManagerException
	{
		// Creates exception message using original exception error message and given message.
		String exceptionMessage = "";
		if (e.getLocalizedMessage() != null && e.getLocalizedMessage().length() > 0)
		{
			exceptionMessage = " : " + e.getLocalizedMessage();
		}
		throw new ServiceManagerException(message + exceptionMessage);
	}
	
	void copyRCLocalToTmp() throws ServiceManagerException
	{
		// Copy the rc.local file to the temporary location.
		try
		{
			FileIO.CopyFile(rcLocalFile.getAbsolutePath(), tmpRCLocalFile.getAbsolutePath(), false);
		}
		catch (IOException e)
		{
			throwServiceManagerException("Failed to copy " + rcLocalFile.getAbsolutePath() +
				" to " + tmpRCLocalFile.getAbsolutePath(), e);
		}
	}
	
	public void deleteTmpServiceManagerRCLocalFile() throws ServiceManagerException
	{
		if (tmpServiceManagerRCLocalFile.isFile() && !tmpServiceManagerRCLocalFile.delete())
		{
			throw new ServiceManagerException("Failed to delete " + 
				tmpServiceManagerRCLocalFile.getAbsolutePath());
		}
	}
	
	void copyServiceManagerRCLocalToTmp() throws ServiceManagerException
	{
		// delete the old temp service manager rc.local file first.
		deleteTmpServiceManagerRCLocalFile();

		if (serviceManagerRCLocalFile.isFile())
		{
			try
			{
				FileIO.CopyFile(serviceManagerRCLocalFile.getAbsolutePath(), tmpServiceManagerRCLocalFile.getAbsolutePath(), false);
			}
			catch (IOException e)
			{
				throwServiceManagerException("Failed to copy " + serviceManagerRCLocalFile.getAbsolutePath() +
					" to " + tmpServiceManagerRCLocalFile.getAbsolutePath(), e);
			}
		}
		else if (!tmpServiceManagerRCLocalFile.isFile())
		{
			createFile(tmpServiceManagerRCLocalFile);
		}
	}
	
	String[] getLines(File f) throws ServiceManagerException
	{
		// Get the lines from a file.
		String[] lines = null;
		
		copyRCLocalToTmp();
		try
		{
			lines = FileIO.GetLines(f.getAbsolutePath());
		}
		catch (IOException e)
		{
			throwServiceManagerException("Failed to read " + f.getAbsolutePath(), e);
		}
		return (lines);
	}
	
	String[] getRCLocalLines() throws ServiceManagerException
	{
		return getLines(tmpRCLocalFile);
	}
	
	String[] getServiceManagerRCLocalLines() throws ServiceManagerException
	{
		copyServiceManagerRCLocalToTmp();
		return getLines(tmpServiceManagerRCLocalFile);
	}

	String getServiceCommand()
	{
		// Return service command as a string. This command string is searched for in the
		// service manager's rc.local file and in the process list.
		return serviceConfiguration.getShellCommand() + " " + serviceConfiguration.getShellCommandArgs(); 
	}
	
	String getServiceStartCommand()
	{
		// Return the command that actually starts up the service.
		return "cd " + userDir + " ; " +
			serviceConfiguration.getShellCommand() + " " + 
			serviceConfiguration.getShellCommandArgs() +
			getLogRedirectString() +
			" &";
	}
	
	String getServiceInstallCommand() throws ServiceManagerException
	{
		return "cd " + userDir + " ; " +
			"sudo -u " + getUser() + " " +
			serviceConfiguration.getShellCommand() + " " + 
			serviceConfiguration.getShellCommandArgs() +
			getLogRedirectString() +
			" &";
	}
	
	private String getLogRedirectString()
	{
		String logRedirectString = "";
		String logFile = serviceConfiguration.getLogFile();
		
		if (logFile != null && logFile.length() > 0)
		{
			logRedirectString = " >> " + logFile +
				" 2>> " + logFile;
		}
		else
		{
			logRedirectString = " >> /dev/null 2>> /dev/null";
		}
		
		return logRedirectString;
	}
	
	String getUser() throws ServiceManagerException
	{
		return System.getProperty("user.name");
	}
	
	void rootMove(File srcFile, File destFile) throws ServiceManagerException
	{
		// Put a file into place using root privileges.
		// The original file is kept as a .bak copy.
		String destBackupFile = destFile.getAbsolutePath() + ".bak";
		Vector<String> commands = new Vector<String>();
		
		commands.add("rm -f " + destBackupFile);
		commands.add("mv " + destFile.getAbsolutePath() + " " + destBackupFile);
		// Installed by root, so the file root runs at boot belongs to root, not to the user who
		// wrote the temporary copy.
		commands.add("install -m 755 " + srcFile.getAbsolutePath() + " " + destFile.getAbsolutePath());
		
		rootCmd(commands);
		
		setScriptExecutable(destFile.getAbsolutePath());
	}
	
	ShellCmd rootCmd(Vector<String> commands) throws ServiceManagerException
	{
		// Build shell script. This script is an easy way of executing many 
		// steps on the command line.
		ShellCmd shellCmd = null;
		if (!enterPasswordExeFile.isFile())
		{
			// Create the enterPasswordFile
			createEnterPasswordFile();
		}
		String[] lines = new String[commands.size() + 3];
		lines[0] = "#!/bin/sh";
		lines[1] = "";
		lines[2] = "export SUDO_ASKPASS=" + enterPasswordExeFile.getAbsolutePath();
		for (int i = 0; i < commands.size(); ++i)
		{
			lines[i + 3] = "sudo -A " + commands.elementAt(i);
		}
		setScriptLines(tmpScriptFile.getAbsolutePath(), lines);
		
		Vector<String> args = new Vector<String>();
		args.add(tmpScriptFile.getAbsolutePath());
		
		// Run the script
		try
		{
			shellCmd = runSystemCommand(args);
		}
		catch (Exception e)
		{
			throwServiceManagerException("Failed to execute system command: " + getSystemCmd(args), e);
		}
		
		// Remove the script when the JVM exits.
		tmpScriptFile.deleteOnExit();
		
		return (shellCmd);
	}
	
	private ShellCmd runSystemCommand(Vector<String> args) throws IOException, InterruptedException
	{
		// Run the given system command.
		ShellCmd shellCmd = new ShellCmd(false);
		shellCmd.runSysCmd(args);
		// Kept for getStdOut and getStdErr, which return the output of the last command run.
		stdOut = shellCmd.getStdOut();
		stdErr = shellCmd.getStdErr();
		return shellCmd;
	}
	
	public void createEnterPasswordFile() throws ServiceManagerException 
	{
		// This will create a file that prompts the user for their password.
		String[] lines = new String[3];
		lines[0] = "#!/bin/sh";
		lines[1] = "";
		lines[2] = "java -cp " + dalviNiaJarFile.getAbsolutePath() + " service_manager.PasswordDialog ";
		
		setScriptLines(enterPasswordExeFile.getAbsolutePath(), lines);
	}
	
	private void appendToLog(String message) throws ServiceManagerException
	{
		// Appends the given line to the log file so we can see what's happening.
		if (serviceConfiguration.getLogFile() != null && serviceConfiguration.getLogFile().length() > 0)
		{
			try
			{
				FileIO.AppendLineTo(serviceConfiguration.getLogFile(), message);
			}
			catch (IOException e)
			{
				throwServiceManagerException("Failed to update log file (" + 
					serviceConfiguration.getLogFile() + ")", e);
			}
		}
	}
	
	private void setScriptLines(String filename, String[] lines) throws ServiceManagerException
	{
		// Writes lines to the given filename.
		try
		{
			FileIO.SetLines(filename, lines);
			
			setScriptExecutable(filename);
		}
		catch (IOException e)
		{
			throwServiceManagerException("Error creating the " + filename + " file", e);
		}
	}
	
	private void setScriptExecutable(String filename) throws ServiceManagerException
	{
		// Sets given filename as chmodded to 755 so we can run it.
		try
		{
			Vector<String> args = new Vector<String>();
			args.add("chmod");
			args.add("755");
			args.add(filename);
			runSystemCommand(args);
		}
		catch (Exception e)
		{
			throwServiceManagerException("Error setting " + filename + " file as executable", e);
		}
	}
	
	private String getSystemCmd(Vector<String> args)
	{
		StringBuffer strBuf = new StringBuffer();
		for (String arg : args)
		{
			strBuf.append(arg + " ");
		}
		return strBuf.toString();
	}
	
	private void appendLineToScriptFile(String filename, String line) throws ServiceManagerException
	{
		// Insert the line before the first line that isn't a comment. If the file
		// only contains comments the line is appended, and if the file does not
		// exist it is created as a new shell script.
		int insertLineAtIndex = -1;
		String[] lines;
		try
		{
			File f = new File(filename);
			
			if (f.isFile())
			{
				lines = getLines(f);

				// Loop through all lines in the file and search for the first line
				// that isn't a comment.
				int lineIndex = 0;
				for (String existing : lines)
				{
					// If the line starts with a comment ...
					if (existing.trim().toLowerCase().startsWith("#"))
					{
						// Increment the line index.
						++lineIndex;
					}
					else
					{
						// We have the line to insert at.
						insertLineAtIndex = lineIndex;
						break;
					}
				}
				
				if (insertLineAtIndex == -1)
				{
					FileIO.AppendLineTo(filename, line);
				}
				else
				{
					appendLineToFile(filename, line, insertLineAtIndex);
				}
			}
			else
			{
				FileIO.AppendLineTo(filename, "#!/bin/sh");
				FileIO.AppendLineTo(filename, "");
				FileIO.AppendLineTo(filename, line);
			}
		}
		catch (IOException e)
		{
			throwServiceManagerException("Unable to write to " + filename, e);
		}
	}
	
	private void appendLineToFile(String filename, String line, int lineIndex) throws ServiceManagerException
	{
		// Create the object to write to the file.
		BufferedWriter bw = null;
		String eol = System.getProperty("line.separator");
		String[] lines = getLines(new File(filename));
		
		// Write out the file with the new line inserted.
		try
		{
			bw = new BufferedWriter(new FileWriter(filename, false));

			int currentLineIndex = 0;
			for (String existing : lines)
			{
				if (currentLineIndex == lineIndex)
				{
					bw.write(line);
					bw.write(eol);
				}

				// Write out the existing line to the file.
				bw.write(existing);
				bw.write(eol);

				++currentLineIndex;
			}
		}
		catch (IOException e)
		{
			throwServiceManagerException("Failed to append to " + filename, e);
		}
		finally
		{
			try
			{
				bw.close();
			}
			catch (Exception e){};
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// Functions that really do the work
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public void install() throws ServiceManagerException
	{
		// When we install the service, we need to ...
		// Check to see if the local file has a reference to the service manager's rc.local startup script.
		// If it doesn't then add the link to the rc.local file, otherwise skip this step.
		// If the service command is not already in the service manager's rc.local file, add it.
		String[] rcLocalLines = getRCLocalLines();
		String[] smRCLocalLines = getServiceManagerRCLocalLines();
		
		boolean addToRCLocal = true;
		for (String line : rcLocalLines)
		{
			if (line.indexOf(serviceManagerRCLocalFile.getAbsolutePath()) == 0)
			{
				addToRCLocal = false;
				break;
			}
		}

		// Did we find the service manager's rc.local file reference in 
		// user's rc.local?
		if (addToRCLocal)
		{
			// No ... so add it. write the reference to the rc.local file.
			appendLineToScriptFile(tmpRCLocalFile.getAbsolutePath(), serviceManagerRCLocalFile.getAbsolutePath());
			
			rootMove(tmpRCLocalFile, rcLocalFile);
		}

		String serviceCommand = getServiceInstallCommand();
		
		appendToLog("Installing service: " + serviceCommand);
		
		// See if we already have an entry of the service command.
		// If not, write the service command to the service manager's rc file.
		boolean addToSMRCLocal = true;
		for (String line : smRCLocalLines)
		{
			if (line.indexOf(serviceCommand) == 0)
			{
				addToSMRCLocal = false;
				break;
			}
		}
		
		if (addToSMRCLocal)
		{
			// The hash bang line should be the first line of the script.
			if (smRCLocalLines.length == 0 || !smRCLocalLines[0].startsWith("#!/bin/sh"))
			{
				// Append #!/bin/sh to the script file.
				appendLineToScriptFile(tmpServiceManagerRCLocalFile.getAbsolutePath(), "#!/bin/sh");
			}

			// Append the run command.
			appendLineToScriptFile(tmpServiceManagerRCLocalFile.getAbsolutePath(), serviceCommand);
			
			// Move the file into place as root.
			rootMove(tmpServiceManagerRCLocalFile, serviceManagerRCLocalFile);
		}
	}

	@Override
	public void uninstall() throws ServiceManagerException
	{
		String[] smRCLocalLines = getServiceManagerRCLocalLines();
		String serviceCommand = getServiceCommand();
		
		appendToLog("Uninstalling service: " + serviceCommand);
		
		Vector<String> newSMRCLocalLines = new Vector<String>();
		
		for (String line : smRCLocalLines)
		{
			if (line.indexOf(serviceCommand) == -1)
			{
				newSMRCLocalLines.add(line);
			}
		}
		
		if (newSMRCLocalLines.size() != smRCLocalLines.length)
		{
			String[] lines = new String[newSMRCLocalLines.size()];
			int i = 0;
			for (String line : newSMRCLocalLines)
			{
				lines[i] = line;
				i++;
			}
			setScriptLines(tmpServiceManagerRCLocalFile.getAbsolutePath(), lines);
			
			// Move the file into place as root.
			rootMove(tmpServiceManagerRCLocalFile, serviceManagerRCLocalFile);
		}
	}

	@Override
	public void start() throws ServiceManagerException
	{
		String serviceCommand = getServiceStartCommand();
		
		appendToLog("Starting service: " + serviceCommand);

		// Run the service command as the current user.
		Vector<String> args = new Vector<String>();
		args.add(serviceCommand);
		
		ShellCmd shellCmd = userCmd(args);
		
		int exitCode = shellCmd.getProcessExitValue();
		if (exitCode != 0)
		{
			throw new ServiceManagerException("Failed to start the service. " + tmpScriptFile + " returned and error code of " + exitCode);
		 }
	}
	
	ShellCmd userCmd(Vector<String> commands) throws ServiceManagerException
	{
		// Build shell script. This script is an easy way of executing many 
		// steps on the command line.
		ShellCmd shellCmd = null;
		String[] lines = new String[commands.size() + 2];
		lines[0] = "#!/bin/sh";
		lines[1] = "";
		for (int i = 0; i < commands.size(); ++i)
		{
			lines[i + 2] = commands.elementAt(i);
		}
		setScriptLines(tmpScriptFile.getAbsolutePath(), lines);
		
		Vector<String> args = new Vector<String>();
		args.add(tmpScriptFile.getAbsolutePath());
		
		// Run the script
		try
		{
			shellCmd = runSystemCommand(args);
		}
		catch (Exception e)
		{
			throwServiceManagerException("Failed to execute user command: " + getSystemCmd(args), e);
		}
		
		// Remove the script when the JVM exits.
		tmpScriptFile.deleteOnExit();
		
		return (shellCmd);
	}

	@Override
	public void stop() throws ServiceManagerException
	{
		// Stop the running process by using the kill command.

		appendToLog("Stopping service: " + getServiceCommand());
		
		String line = getPSOutputLineForCommand();
		if (line != null && line.length() > 0)
		{
			StringTokenizer strTok = new StringTokenizer(line, " \t");
			
			// The PS line should have at least 2 elements.
			if (strTok.countTokens() >= 2)
			{
				// First element is the user running the process.
				strTok.nextToken();
				
				// 2nd element is ID of service.
				String pidStr = strTok.nextToken();
				try
				{
					// Get the process Id as an integer.
					int pid = Integer.parseInt(pidStr);

					// build the command to the kill the process.
					Vector<String> args = new Vector<String>();
					args.add("kill -9 " + pid);
					
					// kill the process as root.
					ShellCmd shellCmd = rootCmd(args);
					int exitCode = shellCmd.getProcessExitValue();
					if (exitCode != 0)
					{
						throw new ServiceManagerException("Failed to stop the service. " + tmpScriptFile + " returned and error code of " + exitCode);
					}
				}
				catch (NumberFormatException e)
				{
					throw new ServiceManagerException("Found an invalid pid for the service " + pidStr);
				}
			}
		}
	}

	@Override
	public boolean isInstalled() throws ServiceManagerException, IOException, InterruptedException
	{
		// Check through the actual file to see if the rc.local file references 
		// the service manager's rc.local file and the service manager's rc.local 
		// file has the service command installed.

		String serviceCommand = getServiceCommand();
		appendToLog("Checking service is installed: " + serviceCommand);
		
		String[] rcLocalLines = getRCLocalLines();
		String[] smRCLocalLines = getServiceManagerRCLocalLines();
		
		boolean installedInRCLocal = false;
		boolean installedInSMRCLocal = false;
		
		// Check the linux rc.local file to see if it calls the service manager's
		// rc.local file.
		for (String line : rcLocalLines)
		{
			if (line.equals(serviceManagerRCLocalFile.getAbsolutePath()))
			{
				// The rc.local file references the service manager's rc.local file.
				installedInRCLocal = true;
			}
		}
		
		// Check the service manager's rc.local file to see if it runs the service manager's
		// command string.
		if (installedInRCLocal)
		{
			for (String line : smRCLocalLines)
			{
				if (line.indexOf(serviceCommand) != -1)
				{
					// The service manager's rc.local file has the service manager's command string.
					installedInSMRCLocal = true;
				}
			}
		}

		if (installedInRCLocal && installedInSMRCLocal)
		{
			appendToLog("Service is installed");
			return true;
		}
		else
		{
			appendToLog("Service is not installed");
			return false;
		}
	}

	private String getPSOutputLineForCommand() throws ServiceManagerException
	{
		File psOutputFile = new File(tmpPath, "psOutputFile.txt");
		String[] lines = new String[1];
		lines[0] = "ps -ef > " + psOutputFile.getAbsolutePath();
		setScriptLines(tmpScriptFile.getAbsolutePath(), lines);
		
		Vector<String> args = new Vector<String>();

		try
		{
			args.add(tmpScriptFile.getAbsolutePath());
			
			// Remove any previous output file.
			psOutputFile.delete();
			
			ShellCmd shellCmd = runSystemCommand(args);
			if (shellCmd.getProcessExitValue() == 0)
			{
				if (psOutputFile.isFile())
				{
					String[] psLines = getLines(psOutputFile);
					
					String cmdArgs = getServiceCommand();
					
					for (String line : psLines)
					{
						if (line.indexOf(cmdArgs) != -1)
						{
							return (line);
						}
					}
				}
			}
			else
			{
				throw new ServiceManagerException("Failed to executed the '" + 
					lines[0] + "' command.");
			}
		}
		catch (Exception e)
		{
			throwServiceManagerException("Failed to execute system command: " + getSystemCmd(args), e);
		}
		
		return (null);
	}
	
	@Override
	public boolean isRunning() throws ServiceManagerException, IOException, InterruptedException
	{
		appendToLog("Checking service is running: " + getServiceCommand());
		boolean rc = false;

		String line = getPSOutputLineForCommand();
		if (line != null && line.length() > 0)
		{
			appendToLog("Service is running");
			rc = true;
		}
		else
		{
			appendToLog("Service is not running");
		}
		
		return rc;
	}

	@Override
	public int administratorRun() throws ServiceManagerException
	{
		appendToLog("Running command as administrator: " + 
			serviceConfiguration.getShellCommand() + " " + serviceConfiguration.getShellCommandArgs());

		// The command and its arguments make one line of the script, so they run as one.
		Vector<String> commands = new Vector<String>();
		commands.add(serviceConfiguration.getShellCommand() + " " + serviceConfiguration.getShellCommandArgs());
		ShellCmd shellCmd = rootCmd(commands);
		return shellCmd.getProcessExitValue();
	}

	@Override
	public String getStdOut() 
	{
		if (stdOut == null)
		{
			return "";
		}
		return stdOut;
	}

	@Override
	public String getStdErr()
	{
		if (stdErr == null)
		{
			return "";
		}
		return stdErr;
	}

	@Override
	public boolean isPlatformSupported() 
	{
		if (PlatformHandler.GetOSName().startsWith("Linux"))
		{
			return true;
		}
		return false;
	}
}
