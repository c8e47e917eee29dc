/*
 * A mutable table row holding the desktop name, address and port, with no validation.
 */
package dalvinia.vncdirect;

public class ConnectionConfig
{
    public String desktopName;
    public String address;
    public int port;
}
