/*
 * Serializable greeting holding a username and password. toString puts each on its own line, while
 * toLineString gives one line.
 */
package dalvinia.messages;

import java.io.Serializable;

public class SrcClientServerGreeting implements Serializable
{
    // Source client account name
    public String username = null;
    public String password = null;
             
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SrcClientServerGreeting\n");
        sb.append("username:    " + username + "\n");
        sb.append("password:    " + password + "\n");        
        return sb.toString();
    }
    
    /**
     * The password value is left out and only asterisks stand in its place.
     */
    public String toLineString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("username: " + username + 
                  ", password: ******");
                  
        return sb.toString();
    }
}
