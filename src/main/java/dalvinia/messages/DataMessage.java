/*
 * Serializable message pairing a session id with a byte buffer. toString reports buffer.length, so
 * a null buffer throws NullPointerException.
 */
package dalvinia.messages;

import java.io.Serializable;

public class DataMessage implements Serializable
{
    public int sessionID;
    public byte[] buffer;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DataMessage\n");
        sb.append("sessionID:     " + sessionID + "\n");
        sb.append("buffer.length: " + buffer.length + "\n");
        return sb.toString();
    }
}
