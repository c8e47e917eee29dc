package dalvinia.mtightvnc;

/**
 * Receives connection state changes from a VncViewer.
 */
public interface VncViewerListener {
	// When the VncViewer is connected: the password used and the option values in OptionsPanel.ParameterNames order.
	public void connected(String host, int port, String desktopName, String password, String[] optionValues);

	// When the VncViewer is disconnected.
	public void disconnected();
}
