/*
 * A checked exception that holds only a text message, which it passes to Exception.
 */
package dalvinia.srcclient.netplot;

//-----------------------------------------------------------------------------
public class NetplotClientException extends Exception
{
	public NetplotClientException(String msg)
	{
		super(msg);
	}
}
