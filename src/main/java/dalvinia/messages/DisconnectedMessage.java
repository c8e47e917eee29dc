/*
 * Serializable message carrying one text field, which toString shows under the class name.
 */
package dalvinia.messages;

import java.io.Serializable;

public class DisconnectedMessage implements Serializable
{
    public String message;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DisconnectedMessage\n");        
        sb.append("message:    " + message + "\n");
        return sb.toString();
    }
}
