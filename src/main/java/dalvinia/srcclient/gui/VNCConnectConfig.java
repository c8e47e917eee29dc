package dalvinia.srcclient.gui;

import java.io.Serializable;

import dalvinia.lib.io.SimpleConfig;

/**
 * Per-PC settings of a VNC session: the VNC password and one value for each of the ten viewer
 * options, in the order of OptionsPanel.ParameterNames. A null value lets the viewer use its default.
 */
public class VNCConnectConfig extends SimpleConfig implements Serializable {
	public String vncPassword;
	public String encoding;
	public String compression;
	public String jpegImageQuality;
	public String cursorShapeUpdates;
	public String useCopyRect;
	public String restrictedColors;
	public String mouseButtons2And3;
	public String viewOnly;
	public String scaleRemoteCursor;
	public String shareDesktop;

	public boolean isValid() {
		return true;
	}
}
