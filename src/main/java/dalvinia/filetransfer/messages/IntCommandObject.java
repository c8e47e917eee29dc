package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Sends an integer command. Available commands:
 * 
 *  SHUTDOWN = 1
 *  RESTART = 2
 *  
 *  The command field contains the command.
 */
public class IntCommandObject implements Serializable
{
	/**
	 * These values go on the wire as an int, so both ends must agree on them.
	 */
	public static final int SHUTDOWN = 1;
	public static final int RESTART = 2;
	public int command;

    public String toString()
    {
    	switch( command )
    	{
    	case SHUTDOWN:
	        return "SHUTDOWN";

    	case RESTART:
    		return "RESTART";
    		
    	// Any other value, including the default 0, prints this.
    	default:
    		return "UNKNOWN COMMAND";
    	}
    }
}
