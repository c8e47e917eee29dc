/*
 * Serializable data message that adds a long crc32 value to the inherited session id and buffer.
 * toString reads buffer.length, so a null buffer throws NullPointerException.
 */
package dalvinia.messages;

import java.io.Serializable;

public class CRC32DataMessage extends DataMessage implements Serializable
{
    public long crc32; 
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("CRC32DataMessage\n");
        sb.append("sessionID:     " + sessionID + "\n");
        sb.append("buffer.length: " + buffer.length + "\n");
        sb.append("crc32:         " + crc32 + "\n");        
        return sb.toString();
    }  
}
