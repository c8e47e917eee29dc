package dalvinia.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import dalvinia.lib.io.ShellCmd;

/**
 * Wrapper class to run a Java program
 * Can be the class name of a class with a main or the filename of a jar file.
 * Can call the class/jar with additional arguments and the JVMs class Path property value is passed on.
 */
public class RunJava extends Thread {

    private String className;
    private String[] args;
    private String classPath;
    private ShellCmd shellCmd=new ShellCmd();
    private int returnCode;
    private File javaProgramFile;
    private volatile boolean javaRunning;
    private volatile boolean programStarted;
    private Exception exception;

    /**
     * @param className Name of the class to be executed (i.e. "myClass" or "com.example.MyApp") or the filename of a jar file
     */
    public RunJava(final String className,String[] args) {
        this.className=className;
        // A null argument list becomes an empty array, so the copy loops in run() do nothing and
        // only the java command, its options and the target are passed.
        if (args==null) args=new String[0];
        this.args=args;
        // The class path is read once here. Only the class-name launch uses it; the jar launch
        // ignores it.
        classPath=System.getProperty("java.class.path");
        // As a daemon, this thread does not keep the launching JVM alive while the child program
        // runs.
        setDaemon(true);
    }

    /**
     * Sets or clears debug mode
     * When running in debug mode we write all commands and responses and other debug info to System.out.
     * @param debug If set to true the class will display debug information on System.out
     */
    public void setDebug(final boolean debug) {
        shellCmd.setDebug(debug);
    }

    /**
     * Start the Java program
     * @param blockUntilComplete If set to true the method will not return until the program has completed
     */
    public int startJava(final boolean blockUntilComplete) throws IOException,InterruptedException {
        // Thread.start() may only be called once, so each instance can launch only one program.
        long startTime=System.currentTimeMillis();
        programStarted=false;
        start();
        // Poll every 10 ms until run() sets programStarted, giving up after 2000 ms. The flag is
        // set just before the command is run, not once the process is confirmed up.
        while (!programStarted) {
            if (System.currentTimeMillis()>startTime+2000) throw new IOException("Failed to start Java program");
            sleep(10);
        }
        if (!blockUntilComplete) return 0;
        while (javaRunning) sleep(100);
        return returnCode;
    }

    @Override
    public void run() {

        String shellArgs[]=null;
        String javaFilename="java";
        String osName=System.getProperty("os.name");
        if (osName.startsWith("Windows")) javaFilename="java.exe";

        // Use the java binary of the JVM running this code, e.g. <java.home>/bin/java.exe on
        // Windows.
        javaProgramFile=new File(System.getProperty("java.home")+System.getProperty("file.separator")+"bin",javaFilename);

        File classNameFile=new File(className);
        // Only an existing file ending in .jar (any case) is run with -jar. Otherwise the value is
        // treated as a class name, e.g. "java -cp <classPath> com.example.MyApp a b".
        if (classNameFile.isFile() && className.toLowerCase().endsWith(".jar")) {
            shellArgs=new String[3+args.length];
            shellArgs[0]=javaProgramFile.getAbsolutePath();
            shellArgs[1]="-jar";
            shellArgs[2]=classNameFile.getAbsolutePath();
            for (int i=0;i<args.length;i++) shellArgs[3+i]=args[i];
        } else {
            shellArgs=new String[4+args.length];
            shellArgs[0]=javaProgramFile.getAbsolutePath();
            shellArgs[1]="-cp";
            shellArgs[2]=classPath;
            shellArgs[3]=className;
            for (int i=0;i<args.length;i++) shellArgs[4+i]=args[i];
        }

        Path argFile=null;
        try {
            // Both flags are set before the command runs so that startJava sees them while it
            // runs.
            javaRunning=true;
            programStarted=true;
            // The java launcher reads everything after its own name from an argument file that
            // only this user may read, so a --config_password does not show in the process list.
            argFile=Files.createTempFile("dalvinia", ".args");
            Vector<String> lines=new Vector<String>();
            for (int i=1;i<shellArgs.length;i++) lines.add("\""+shellArgs[i].replace("\\","\\\\").replace("\"","\\\"")+"\"");
            Files.write(argFile,lines,Charset.forName(System.getProperty("sun.jnu.encoding")));
            returnCode=shellCmd.runSysCmd(new String[] {shellArgs[0],"@"+argFile});
        } catch (final Exception e) {
            // Errors are stored, not thrown; callers check isError() or getException().
            exception=e;
        } finally {
            System.out.println(shellCmd.getStdOut());
            // The argument file goes once the program and all that shares its output have ended
            // (a program that restarts itself reads it again).
            if (argFile!=null) argFile.toFile().delete();
            // This is cleared in finally so that a blocking startJava still returns when the
            // launch fails.
            javaRunning=false;
        }
    }

    /**
     * Write to standard input of the Java processes
     * @param cmd Command to be written
     */
    public void send(final String cmd) throws IOException {
        shellCmd.sendToProcess(cmd.getBytes());
    }

    /**
     * Get standard error of the Java processes
     */
    public String getStdErr() {
        return shellCmd.getStdErr();
    }

    /**
     * Get standard error of the Java processes
     * @param onlyReturnNewText If set to true then only text that is not already returned to the caller is returned, otherwise all text is returned
     */
    public String getStdErr(final boolean onlyReturnNewText) {
        return shellCmd.getStdErr(onlyReturnNewText);
    }

    /**
     * Get standard output of the Java processes
     */
    public String getStdOut() {
        return shellCmd.getStdOut();
    }

    /**
     * Get standard output of the Java processes
     * @param onlyReturnNewText If set to true then only text that is not already returned to the caller is returned, otherwise all text is returned
     */
    public String getStdOut(final boolean onlyReturnNewText) {
        return shellCmd.getStdOut(onlyReturnNewText);
    }

    /**
     * Get the return code of the Java process
     */
    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Returns the File object of the Java program that is run
     */
    public File getJavaProgramFile() {
        return javaProgramFile;
    }

    /**
     * @return True if the Java program is currently running
     */
    public boolean isRunning() {
        return javaRunning;
    }

    /**
     * @return True if the Java program returned an exception
     */
    public boolean isError() {
        if (exception!=null) return true;
        return false;
    }

    /**
     * @return The exception that the Java program returned (null if no exception)
     */
    public Exception getException() {
        return exception;
    }

}
