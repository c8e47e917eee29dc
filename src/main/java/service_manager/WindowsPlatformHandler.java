/*
 * Drives a Windows service by running the sc program with the configured service name, building sc
 * create from the configuration's shell command, arguments and description. Every command goes
 * through runExternalCommand, which runs in the service folder, keeps the latest standard output
 * and error in fields, and throws on a non-zero exit unless told to ignore it. The query methods
 * read their answer from those fields, and each command overwrites them, so getStdOut and
 * getStdErr report only the last command run.
 */
package service_manager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Manages Windows services through the sc service control program.
 */
public class WindowsPlatformHandler
    extends PlatformHandler {
    String stdOut;
    String stdErr;

    public WindowsPlatformHandler(ServiceConfiguration serviceConfiguration)
        throws ServiceManagerException {
        super(serviceConfiguration);
    }

    public static boolean IsWindowsPlatform() {
        // Matches the word anywhere in the OS name, not only at its start.
        return GetOSName().indexOf("Windows") != -1;
    }

    /**
     * The folder the service command runs in, the current one when none is set.
     */
    File getServiceFolder() {
        String path = serviceConfiguration.getShellCommandPath();
        // An empty path is treated like a missing one, and both fall back to the JVM's working
        // folder.
        if ( (path == null) || (path.length() == 0)) {
            path = System.getProperty("user.dir");
        }
        return new File(path);
    }

    /**
     * Runs the command in the service folder and keeps its output. Unless errors are ignored, a
     * non-zero exit value throws.
     * @return int the exit value
     */
    public int runExternalCommand(String[] args, boolean ignoreErrors)
        throws ServiceManagerException, IOException, InterruptedException {
        // Standard error goes to a temporary file instead of a pipe, so only standard output has
        // to be read while the process runs. The finally block deletes the file whether or not the
        // command fails.
        File errFile = File.createTempFile("service", ".err");
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        processBuilder.directory(getServiceFolder());
        processBuilder.redirectError(errFile);
        try {
            Process process = processBuilder.start();
            // Closing stdin gives the command end of input at once, so a prompt from it does not
            // wait for input that never comes.
            process.getOutputStream().close();
            // Read to the end before waitFor, so a command with a lot of output cannot stall on a
            // full pipe. The bytes are decoded with the platform's default charset.
            stdOut = new String(process.getInputStream().readAllBytes());
            int exitValue = process.waitFor();
            stdErr = new String(Files.readAllBytes(errFile.toPath()));

            // With ignoreErrors the exit value is returned as it is. For example, a non-zero sc
            // query exit becomes false in isInstalled.
            if ( (exitValue != 0) && ! ignoreErrors) {
                throw new ServiceManagerException(String.join(" ", args) +
                    " failed with exit value " + exitValue + ": " + stdOut + stdErr);
            }
            return exitValue;
        }
        finally {
            errFile.delete();
        }
    }

    /**
     * Runs sc with one subcommand followed by the service name, as in "sc query" plus the name.
     */
    int sc(String command, boolean ignoreErrors)
        throws ServiceManagerException, IOException, InterruptedException {
        return runExternalCommand(new String[] {"sc", command,
                                  serviceConfiguration.getServiceName()},
                                  ignoreErrors);
    }

    public void install() throws ServiceManagerException,
        IOException, InterruptedException {
        // The service's jar must exist before its command can run.
        serviceConfiguration.updateWindowsFiles(getServiceFolder());

        // sc takes each option name, with its trailing equals sign, as one argument and the value
        // as the next, so binPath= and its command line are two array entries. The start type auto
        // makes the service start with the system.
        runExternalCommand(new String[] {"sc", "create",
                           serviceConfiguration.getServiceName(), "binPath=",
                           serviceConfiguration.getShellCommand() + " " +
                           serviceConfiguration.getShellCommandArgs(),
                           "DisplayName=",
                           serviceConfiguration.getServiceDescription(),
                           "start=", "auto"}, false);
    }

    public void uninstall() throws ServiceManagerException,
        IOException, InterruptedException {
        sc("delete", false);
    }

    public void start() throws ServiceManagerException,
        IOException, InterruptedException {
        sc("start", false);
    }

    public void stop() throws ServiceManagerException,
        IOException, InterruptedException {
        sc("stop", false);
    }

    public boolean isInstalled() throws ServiceManagerException,
        IOException, InterruptedException {
        return sc("query", true) == 0;
    }

    public boolean isRunning() throws ServiceManagerException,
        IOException, InterruptedException {
        // Makes a fresh query and needs both a zero exit and the word RUNNING in its standard
        // output; that output stays in stdOut afterward.
        return (sc("query", true) == 0) && (stdOut.indexOf("RUNNING") != -1);
    }

    public int administratorRun() throws ServiceManagerException,
        IOException, InterruptedException {
        // The command stays whole, as its path may hold spaces.
        Vector<String> command = new Vector<String>();
        command.add(serviceConfiguration.getShellCommand());
        // Splits on runs of whitespace after trimming. The length check drops the single empty
        // string that split returns when the argument string is blank. An argument containing
        // spaces is split as well.
        for (String arg : serviceConfiguration.getShellCommandArgs().trim().split("\\s+")) {
            if (arg.length() > 0) {
                command.add(arg);
            }
        }
        // Failures are returned as an exit value rather than thrown, and the caller can read the
        // stored output.
        return runExternalCommand(command.toArray(new String[0]), true);
    }

    public String getStdOut() {
        // The fields are null until a command has run, and are reported as empty strings then.
        if (stdOut == null) {
            return "";
        }
        return stdOut;
    }

    public String getStdErr() {
        if (stdErr == null) {
            return "";
        }
        return stdErr;
    }

    public boolean isPlatformSupported() {
        return IsWindowsPlatform();
    }
}
