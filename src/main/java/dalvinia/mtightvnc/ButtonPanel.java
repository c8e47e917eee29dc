/*
 * Builds the button row above the remote desktop: each button keeps a long and a short label, and
 * the saved ButtonPanelConfig picks which buttons show and which label they carry. One listener,
 * actionPerformed, handles both button clicks and the two one-shot timers, telling them apart by
 * event source. The viewer calls desktopEntered and desktopExited, which arm and cancel those
 * timers to hide and show the panel. getPreferredSize works out the height of the wrapped rows so
 * the container leaves room for them. The rates button switches its text between its label and the
 * rates that updateRates posts from the counting thread.
 */
package dalvinia.mtightvnc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import dalvinia.lib.gui.UI;

/**
 * The buttons above the remote desktop. ButtonPanelConfig chooses the buttons shown, their labels
 * and the auto hide: the panel shows when the pointer has been off the desktop for the exit
 * desktop show period, and hides when it has been back on the desktop for the auto hide period.
 */
public class ButtonPanel extends JPanel implements ActionListener {

	private VncViewer viewer;
	/**
	 * Starts with the defaults; the constructor loads the saved values over them.
	 */
	private ButtonPanelConfig config = new ButtonPanelConfig();

	private JButton optionsButton = new JButton();
	private JButton copyButton = new JButton();
	private JButton pasteButton = new JButton();
	private JButton clipboardButton = new JButton();
	private FlashingButton recordScriptButton = new FlashingButton();
	private JButton playScriptButton = new JButton();
	private FlashingButton recordSessionButton = new FlashingButton();
	private JButton ctrlAltDelButton = new JButton();
	private JButton refreshButton = new JButton();
	private JButton ratesButton = new JButton();
	private JButton panelLookButton = new JButton();
	/** While set, the rates button shows the rates in place of its label. */
	private volatile boolean showRates;

	private Timer showTimer;
	private Timer hideTimer;
	/**
	 * The last player started, kept so a second click on Play Script can stop it.
	 */
	private MouseKeyPlayer scriptPlayer;

	ButtonPanel(VncViewer viewer) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		this.viewer = viewer;
		try {
			config.load(ButtonPanelConfig.BUTTON_PANEL_CONFIG_FILE);
		}
		catch (Exception e) {
			// No saved look yet: the defaults are used.
		}
		// The order of these calls is the order of the panel's components, which applyConfig
		// matches by index against its shown array; a new button must be added in both places at
		// the same position.
		addButton(optionsButton, "Options", "Opt", "Change the session options");
		addButton(copyButton, "Copy", "Cpy", "Copy the remote cut text to the local clipboard");
		addButton(pasteButton, "Paste", "Pst", "Send the local clipboard text as the remote cut text");
		addButton(clipboardButton, "Clip Board", "Clp", "Show the clipboard window");
		addButton(recordScriptButton, "Record Script", "RcS", "Record mouse and keys to a script file");
		addButton(playScriptButton, "Play Script", "PlS", "Play a recorded script to the remote desktop");
		addButton(recordSessionButton, "Record Session", "RcV", "Record the session to a file for the session player");
		addButton(ctrlAltDelButton, "Ctrl/Alt/Del", "CAD", "Send Ctrl-Alt-Del");
		addButton(refreshButton, "Refresh", "Ref", "Redraw the whole remote desktop");
		addButton(ratesButton, "TX/RX Rates", "T/R", "Show the transmit and receive rates");
		addButton(panelLookButton, "Panel Look", "...", "Choose the buttons shown and the auto hide");
		applyConfig();

		// The delays are taken from the config as loaded here.
		showTimer = new Timer(config.exitDesktopPeriodMS, this);
		// One-shot timers: each show or hide happens once per arming, not repeatedly.
		showTimer.setRepeats(false);
		hideTimer = new Timer(config.autoHideButtonPanelPeriodMS, this);
		hideTimer.setRepeats(false);
		// initiallyHide only counts with auto hide enabled; otherwise the panel starts visible.
		if (config.autoButtonPanelEnabled && config.initiallyHide)
			setVisible(false);
	}

	private void addButton(AbstractButton button, String label, String shortLabel, String toolTip) {
		// Both labels are stored on the button so applyConfig can swap them without knowing which
		// button it holds.
		button.putClientProperty("label", label);
		button.putClientProperty("shortLabel", shortLabel);
		button.setToolTipText(toolTip);
		button.setMargin(new java.awt.Insets(2, 4, 2, 4));
		button.addActionListener(this);
		add(button);
	}

	/**
	 * Shows the buttons and labels the config names.
	 */
	private void applyConfig() {
		// The last entry, the panel look button, is always true so the config dialog can always be
		// reached.
		boolean[] shown = { config.showOptionsButton, config.showCopyButton, config.showPasteButton,
				config.showClipboardButton, config.showRecordScriptButton, config.showPlayScriptButton,
				config.showRecordSessionButton, config.showCtrlAltDelButton, config.showRefreshButton,
				config.showTXRXRatesButton, true };
		for (int i = 0; i < shown.length; i++) {
			// The cast holds because the panel's only children are the buttons added in the
			// constructor.
			AbstractButton button = (AbstractButton) getComponent(i);
			button.setVisible(shown[i]);
			// Setting the text also replaces any rates shown on the rates button, which is why
			// showRates is cleared next.
			button.setText((String) button.getClientProperty(config.showButtonLabel ? "label" : "shortLabel"));
		}
		showRates = false;
		// With auto hide off the panel is forced visible; with it on, the current visibility is
		// left to the timers.
		if (!config.autoButtonPanelEnabled)
			setVisible(true);
		revalidate();
	}

	/**
	 * FlowLayout asks for one row only; this asks for the rows the buttons wrap into at the width
	 * the panel has.
	 */
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// Before the panel has a parent, or while the parent's width is 0, no wrapping is counted
		// and one row is assumed.
		int width = getParent() == null ? 0 : getParent().getWidth();
		int rows = 1, x = 0, rowHeight = 0;
		for (Component component : getComponents()) {
			if (!component.isVisible())
				continue;
			Dimension d = component.getPreferredSize();
			// The 2 added to each height and width matches the layout's gaps of 2.
			rowHeight = Math.max(rowHeight, d.height + 2);
			// x > 0 keeps at least one button per row. Example: width 200 and buttons 90 wide: x
			// goes 0, 92, 184; the third needs 276 > 200, so rows becomes 2 and x restarts at 92.
			if (width > 0 && x > 0 && x + d.width + 2 > width) {
				rows++;
				x = 0;
			}
			x += d.width + 2;
		}
		return new Dimension(size.width, rows * rowHeight + 2);
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The parent re-lays out so the desktop below takes or gives back the panel's space.
		if (getParent() != null)
			getParent().revalidate();
	}

	void desktopEntered() {
		// Returning to the desktop cancels a pending show; a hide is armed only if the panel is
		// showing.
		showTimer.stop();
		if (config.autoButtonPanelEnabled && isVisible())
			hideTimer.restart();
	}

	void desktopExited() {
		hideTimer.stop();
		if (config.autoButtonPanelEnabled && !isVisible())
			showTimer.restart();
	}

	/**
	 * Shows the rates of the last period. RateCalculator calls it, from the thread that moved the
	 * bytes.
	 */
	public void updateRates() {
		// The rates are read on the calling thread; only the text change goes to the event thread.
		final String rates = String.format("TX %.1f RX %.1f kB/s", viewer.txRate.getKbps(), viewer.rxRate.getKbps());
		SwingUtilities.invokeLater(() -> {
			// showRates is checked on the event thread, so rates posted after a second click are
			// dropped instead of overwriting the restored label.
			if (showRates)
				ratesButton.setText(rates);
		});
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		try {
			if (source == showTimer) {
				setVisible(true);
			}
			else if (source == hideTimer) {
				// Auto hide may have been turned off after this timer was armed.
				if (config.autoButtonPanelEnabled)
					setVisible(false);
			}
			else if (source == optionsButton) {
				OptionsDialog optionsDialog = viewer.getOptionsDialog();
				optionsDialog.setVisible(true);
				// Options apply only when the dialog closed with OK.
				if (optionsDialog.isOkSelected())
					viewer.applyOptions();
			}
			else if (source == copyButton) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(viewer.remoteCutText), null);
			}
			else if (source == pasteButton) {
				// getData throws when the clipboard holds no text; the catch below reports it
				// through viewer.error.
				String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				viewer.clipboard.setCutText(text);
				// The text goes to the local clipboard window and to the remote side.
				viewer.setCutText(text);
			}
			else if (source == clipboardButton) {
				viewer.clipboard.setVisible(true);
			}
			else if (source == recordScriptButton) {
				if (viewer.scriptRecorder != null) {
					viewer.stopScriptRecording();
				}
				else {
					File file = chooseFile(recordScriptButton, "Record");
					if (file != null)
						viewer.startScriptRecording(file);
				}
				// The flash follows the recorder's state after the call, so cancelling the chooser
				// leaves it off.
				recordScriptButton.enableFlash(viewer.scriptRecorder != null);
			}
			else if (source == playScriptButton) {
				if (scriptPlayer != null && scriptPlayer.isPlaying()) {
					scriptPlayer.stopPlayback();
				}
				else {
					File file = chooseFile(playScriptButton, "Play");
					if (file != null) {
						scriptPlayer = new MouseKeyPlayer(viewer);
						scriptPlayer.setScriptFile(file);
						// Playback runs on its own thread so the event thread stays free and a
						// second click can stop it.
						new Thread(scriptPlayer, "VNC script player").start();
					}
				}
			}
			else if (source == recordSessionButton) {
				if (viewer.sessionRecorder != null) {
					viewer.stopSessionRecording();
				}
				else {
					File file = chooseFile(recordSessionButton, "Record");
					if (file != null)
						viewer.startSessionRecording(file);
				}
				recordSessionButton.enableFlash(viewer.sessionRecorder != null);
			}
			else if (source == ctrlAltDelButton) {
				viewer.rfb.writeCtrlAltDel();
			}
			else if (source == refreshButton) {
				viewer.rfb.refresh();
			}
			else if (source == ratesButton) {
				// The first click only sets the flag; the next updateRates fills in the rates. A
				// second click restores every label through applyConfig, which also clears the
				// flag.
				if (showRates)
					applyConfig();
				else
					showRates = true;
			}
			else if (source == panelLookButton) {
				ButtonPanelConfigDialog dialog = new ButtonPanelConfigDialog(UI.GetParentFrame(this));
				dialog.setConfig(config);
				dialog.setVisible(true);
				if (dialog.isOkSelected()) {
					// The dialog's values are copied into the shared config, saved, then applied
					// to the buttons.
					dialog.getConfig(config);
					config.save(ButtonPanelConfig.BUTTON_PANEL_CONFIG_FILE);
					applyConfig();
				}
			}
		}
		catch (Exception ex) {
			// Any failure from a button or timer is shown through the viewer rather than passed to
			// the event thread.
			viewer.error("Button panel: " + ex);
		}
	}

	/**
	 * A file chooser below the button.
	 * 
	 * @return the chosen file, null when cancelled
	 */
	private File chooseFile(AbstractButton button, String approveText) {
		PositionableJFileChooser chooser = new PositionableJFileChooser();
		Point p = button.getLocationOnScreen();
		// The dialog opens just below the clicked button; anything but approve, such as cancel or
		// close, gives null.
		if (chooser.showDialog(this, approveText, p.x, p.y + button.getHeight()) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}
}
