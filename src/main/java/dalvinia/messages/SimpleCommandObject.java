/*
 * Serializable holder for an int command code, with SHUTDOWN as 1 and RESTART as 2.
 */
package dalvinia.messages;

import java.io.Serializable;

public class SimpleCommandObject implements Serializable
{
    public static final int SHUTDOWN = 1;
    public static final int RESTART = 2;
    
    public int command;
    
    public SimpleCommandObject()
    {
        
    }
    
    @Override
    public String toString()
    {
        // Any value other than 1 or 2 gives "UNKNOWN COMMAND", including the default 0 of a new
        // instance.
        switch(command)
        {
            case SHUTDOWN:
                return "SHUTDOWN";
                
            case RESTART:
                return "RESTART";                
        }
        
        return "UNKNOWN COMMAND";
    }
}
