/*
 * Message with no fields whose toString always returns the class name as a fixed string.
 */
package dalvinia.messages;

public class ConnectedSrcClientToDestClient
{
    @Override
    public String toString()
    {
        return "ConnectedSrcClientToDestClient";
    }
}
