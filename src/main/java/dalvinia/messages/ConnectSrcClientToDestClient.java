/*
 * Serializable message holding a username, a password and a PC name. toString puts each field on
 * its own line, while toLineString gives a single line.
 */
package dalvinia.messages;

import java.io.Serializable;

public class ConnectSrcClientToDestClient implements Serializable
{
    public String username;
    public String password;
    
    // Associated PC name
    public String pcName;
   
        
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ConnectSrcClientToDestClient\n");
        sb.append("username:       " + username + "\n");
        sb.append("password:       " + password + "\n");
        sb.append("pcName:         " + pcName + "\n");
        return sb.toString();
    }
    
    /**
     * The password field is never concatenated here, so its value never appears in the result;
     * only asterisks do.
     */
    public String toLineString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("username: " + username + 
                  ", password: ******, pcName: " + 
                  pcName);
                  
        return sb.toString();
    }
}
