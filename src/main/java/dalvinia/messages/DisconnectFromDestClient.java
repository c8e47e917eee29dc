/*
 * Serializable message carrying only a session id, which toString shows under the class name.
 */
package dalvinia.messages;

import java.io.Serializable;

public class DisconnectFromDestClient implements Serializable
{
    public int sessionID;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DisconnectFromDestClient\n");
        sb.append("sessionID:    " + sessionID + "\n");
        return sb.toString();
    }
}
