package dalvinia.lib.gui;

/**
 * Implementations decide how each level is shown. MessageFrame prefixes the message and appends it
 * as one line.
 */
public  interface StatusListener
{
    /**
     * Add a debug message
     * @param message The debug message
     */
    public void debug(String message);

    /**
     * Add a information message
     * @param message The information message
     */
    public void info(String message);

    /**
     * Add a warning message
     * @param message The warning message
     */
    public void warning(String message);

    /**
     * Add a error message
     * @param message The error message
     */
    public void error(String message);

    /**
     * Add an informational statement
     * @param line the line to add
     */
    public void println(String line);

    /**
     * Add a line of information.  The clients may chose to ignore the println_persistent
     * if there way of publishing the statements means that they will remain persistent.
     * otherwise the println_persistent acts the same as println
     * @param line the line to add
     */
    public void println_persistent(String line);

}
