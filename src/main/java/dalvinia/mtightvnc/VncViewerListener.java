package dalvinia.mtightvnc;

/**
 * Receives connection state changes from a VncViewer.
 */
public interface VncViewerListener {
	// When the VncViewer is connected.
	public void connected(String host, int port, String desktopName, String protocolVersion, String[] args);

	// When the VncViewer is disconnected.
	public void disconnected();
}
