/*
 * Serializable message with no fields whose toString returns its name followed by a newline.
 */
package dalvinia.messages;

import java.io.Serializable;

public class KeepAliveMessage implements Serializable
{
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("KeepAliveMessage\n");
        return sb.toString();
    }
}
