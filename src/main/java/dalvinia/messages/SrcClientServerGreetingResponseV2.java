/*
 * Reply holding a server version and a list of destination client details, printed by toString as
 * one numbered block per entry.
 */
package dalvinia.messages;

import java.util.Vector;

import dalvinia.destclient.DestClientDetails;
import dalvinia.server.Server;

public class SrcClientServerGreetingResponseV2
{
    // Version of server
    public double serverVersion = Server.VERSION;

    public Vector<DestClientDetails> destClientsDetails;

    @Override
    public String toString()
    {
        
        StringBuffer sb = new StringBuffer();
        sb.append("SrcClientServerGreetingResponse\n");
        sb.append("Server version = " + serverVersion + "\n");
        // The zero-based position of the entry in the list, printed before its DNS name and PC
        // name.
        int index = 0;

        // Iterating a null list here throws NullPointerException, so the list must be set before
        // toString is called.
        for (DestClientDetails destClientDetails : destClientsDetails)
        {
            sb.append("DestClientDetails: " + index + "\n");
            sb.append("destClientDetails.dnsName: " + destClientDetails.dnsName + "\n");
            sb.append("destClientDetails.pcName:  " + destClientDetails.pcName + "\n");
            index++;
        }
        
        return sb.toString();
    }
}
