package dalvinia.mtightvnc;

import java.io.Serializable;

import dalvinia.lib.io.SimpleConfig;

/**
 * The look of the viewer's button panel: the buttons shown, their labels and the auto hide timing.
 * ButtonPanelConfigDialog edits it; the panel reads the periods and initiallyHide once, when it is
 * built.
 */
public class ButtonPanelConfig extends SimpleConfig implements Serializable {

	public static final String BUTTON_PANEL_CONFIG_FILE = "dalvinia.mtightvnc.ButtonPanel.cfg";

	public boolean showButtonLabel = true;
	public boolean showOptionsButton = true;
	public boolean showCopyButton = true;
	public boolean showPasteButton = true;
	public boolean showClipboardButton = true;
	public boolean showRecordScriptButton = true;
	public boolean showPlayScriptButton = true;
	public boolean showRecordSessionButton = true;
	public boolean showCtrlAltDelButton = true;
	public boolean showRefreshButton = true;
	public boolean showTXRXRatesButton = true;
	public boolean autoButtonPanelEnabled = false;
	public boolean initiallyHide = false;
	public int autoHideButtonPanelPeriodMS = 5000;
	public int exitDesktopPeriodMS = 500;

	public boolean isValid() {
		return true;
	}
}
