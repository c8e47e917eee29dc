/*
 * Serializable greeting holding a username, password, PC name and destination client type.
 */
package dalvinia.messages;

import java.io.Serializable;

import dalvinia.destclient.DestClientConfig;

public class DestClientServerGreeting implements Serializable
{
    public String username = null;
    public String password = null;
    public String pcName = null;
    
    /**
     * Starts as UNDEFINED rather than null, so a greeting whose type was never set still prints a
     * named value.
     */
    public DestClientConfig.DEST_CLIENT_TYPES destClientType = DestClientConfig.DEST_CLIENT_TYPES.UNDEFINED;
             
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DestClientServerGreeting\n");
        sb.append("username:       " + username + "\n");
        sb.append("password:       " + password + "\n");
        sb.append("pcName:         " + pcName + "\n");
        sb.append("destClientType: " + destClientType + "\n");
        return sb.toString();
    }
    
    /**
     * Gives one line in which the password is replaced by asterisks, while the other three fields
     * appear as stored.
     */
    public String toLineString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("username: " + username + 
                  ", password: ******, pcName: " + 
                  pcName + ", type: " + destClientType);
                  
        return sb.toString();
    }
}
