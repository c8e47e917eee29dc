/*
 * Serializable reply holding one flag, pcNameAlreadyUsed, which toString prints under the class
 * name.
 */
package dalvinia.messages;

import java.io.Serializable;

public class DestClientServerGreetingResponse implements Serializable
{
    public boolean pcNameAlreadyUsed;
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DestClientServerGreetingResponse\n");
        sb.append("pcNameAlreadyUsed: " + pcNameAlreadyUsed + "\n");
        return sb.toString();
    }
}
