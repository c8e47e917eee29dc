/*
 * Serializable message holding a session id, a destination address and port, and a useCRC32 flag.
 * toString lists every field except useCRC32.
 */
package dalvinia.messages;

import java.io.Serializable;

public class ConnectFromDestClient implements Serializable
{
    public int sessionID;
    public String destAddress;
    public int destPort;
    public boolean useCRC32;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ConnectFromDestClient\n");
        sb.append("sessionID:    " + sessionID + "\n");
        sb.append("destAddress:  " + destAddress + "\n");
        sb.append("destPort:     " + destPort + "\n");
        return sb.toString();
    }
}
