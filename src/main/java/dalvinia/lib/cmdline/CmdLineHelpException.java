package dalvinia.lib.cmdline;

import java.io.IOException;

/**
 * This exception is thrown from the CommandLineProcessor class if the command line arugments are invalid
 * and the CommandLineProcessor class detects that the requester wants to get some help on the command line parameters
 */
public class CmdLineHelpException extends IOException {
    /**
     * As an IOException, this is also caught by handlers written for IOException.
     */
    public CmdLineHelpException(String message) {
        super(message);
    }
}
