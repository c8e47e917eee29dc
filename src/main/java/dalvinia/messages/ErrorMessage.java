/*
 * Serializable message carrying one text field, which toString shows under the class name.
 */
package dalvinia.messages;

import java.io.Serializable;

public class ErrorMessage implements Serializable
{
    public String message;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ErrorMessage\n");        
        sb.append("message:    " + message + "\n");
        return sb.toString();
    }
}
