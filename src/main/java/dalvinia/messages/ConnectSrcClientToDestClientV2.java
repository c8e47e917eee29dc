/*
 * Serializable message holding a username, password, PC name and destination client type. toString
 * puts each field on its own line, and toLineString gives one line with the password replaced by
 * asterisks.
 */
package dalvinia.messages;

import java.io.Serializable;

import dalvinia.destclient.DestClientConfig;

public class ConnectSrcClientToDestClientV2 implements Serializable
{
    public String username;
    public String password;
    
    // Associated PC name
    public String pcName;
    
    /**
     * Has no initializer, so it stays null until set, and both string methods then print "null".
     */
    public DestClientConfig.DEST_CLIENT_TYPES destClientType;
    
    /**
     * An explicit public no-arg constructor that leaves every field at null.
     */
    public ConnectSrcClientToDestClientV2()
    {
        
    }
        
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ConnectSrcClientToDestClientV2\n");
        sb.append("username:       " + username + "\n");
        sb.append("password:       " + password + "\n");
        sb.append("pcName:         " + pcName + "\n");
        sb.append("destClientType: " + destClientType + "\n");
        return sb.toString();
    }
    
    public String toLineString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("username: " + username + 
                  ", password: ******, pcName: " + 
                  pcName + ", destClientType: " + destClientType);
                  
        return sb.toString();
    }
}
