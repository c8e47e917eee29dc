/*
 * Holds the connection history as three string lists aligned by row index, with ports stored as
 * text. isValid accepts any content.
 */
package dalvinia.vncdirect;

import java.util.Vector;

import dalvinia.lib.io.SimpleConfig;

public class ClientListPanelConfig extends SimpleConfig
{
    public Vector<String> desktopNameList = new Vector<String>();
    public Vector<String> addressList = new Vector<String>();
    public Vector<String> portList = new Vector<String>();

    public boolean isValid()
    {
		return true;
    }
}
