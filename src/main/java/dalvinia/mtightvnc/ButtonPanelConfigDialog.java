/*
 * Edits a ButtonPanelConfig through a modal dialog with a check box for each panel button and for
 * the auto-hide behaviour, plus two text fields for periods in milliseconds. setConfig loads a
 * config into the widgets and remembers the three settings that need a restart. getConfig writes
 * the widgets back into a caller's config, repairs bad period text, and warns when a remembered
 * setting changed. Call setConfig before getConfig, because that comparison uses the remembered
 * values.
 */
package dalvinia.mtightvnc;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.gui.GenericOKCancelDialog;
import dalvinia.lib.gui.RowPane;
import dalvinia.lib.gui.UI;

public class ButtonPanelConfigDialog extends GenericOKCancelDialog {

	RowPane rowPane = new RowPane();
	JCheckBox showButtonLabelsJCheckBox = new JCheckBox();
	JCheckBox showOptionsButtonJCheckBox = new JCheckBox();
	JCheckBox showCopyButtonJCheckBox = new JCheckBox();
	JCheckBox showPasteButtonJCheckBox = new JCheckBox();
	JCheckBox showClipboardButtonJCheckBox = new JCheckBox();
	JCheckBox showRecordScriptButtonJCheckBox = new JCheckBox();
	JCheckBox showPlayScriptButtonJCheckBox = new JCheckBox();
	JCheckBox showRecordSessionButtonJCheckBox = new JCheckBox();
	JCheckBox showCtrlAltDelButtonJCheckBox = new JCheckBox();
	JCheckBox showRefreshButtonJCheckBox = new JCheckBox();
	JCheckBox showTXRXRatesButtonJCheckBox = new JCheckBox();
	JCheckBox autoHideJCheckBox = new JCheckBox();
	JCheckBox hideAtFirstJCheckBox = new JCheckBox();
	JTextField autoHidePeriodJTextField = new JTextField(6);
	JTextField exitDesktopShowPeriodJTextField = new JTextField();

	/**
	 * Values loaded by setConfig for hide-at-first and the two periods. getConfig compares the
	 * edited values with these to decide whether to show the restart warning. They stay false and
	 * 0 until setConfig runs.
	 */
	boolean initiallyHideSetState;
	int autoHideButtonPanelPeriodMSSetState;
	int exitDesktopPeriodMSSetState;
	
	/**
	 * These constants label the rows and also appear in the warning, so the warning names each
	 * option exactly as the user sees it.
	 */
	public static final String HIDE_AT_FIRST_LABEL_TEXT = "Hide At First";
	public static final String AUTO_HIDE_LABEL_TEXT = "Auto Hide Period (Milli Seconds)";
	public static final String EXIT_SHOW_PERIOD_LABEL_TEXT = "Exit Desktop Show Period (Milli Seconds)";
	

	public ButtonPanelConfigDialog(Frame parentFrame) {
		super(parentFrame, "Panel Look", true);
		
		rowPane.add(new JLabel("Show Button Labels"), showButtonLabelsJCheckBox);
		// Two separators are passed because each add call here takes two components.
		rowPane.add(new JSeparator(), new JSeparator());
		rowPane.add(new JLabel("Options Button"), showOptionsButtonJCheckBox);
		rowPane.add(new JLabel("Copy Button"), showCopyButtonJCheckBox);
		rowPane.add(new JLabel("Paste Button"), showPasteButtonJCheckBox);
		rowPane.add(new JLabel("Clip Board Button"), showClipboardButtonJCheckBox);
		rowPane.add(new JLabel("Record Script Button"), showRecordScriptButtonJCheckBox);
		rowPane.add(new JLabel("Play Script Button"), showPlayScriptButtonJCheckBox);
		rowPane.add(new JLabel("Record Session Button"), showRecordSessionButtonJCheckBox);
		rowPane.add(new JLabel("Ctlr/Alt/Del Button"), showCtrlAltDelButtonJCheckBox);
		rowPane.add(new JLabel("Refresh Button"), showRefreshButtonJCheckBox);
		rowPane.add(new JLabel("TX/RX Rates Button"), showTXRXRatesButtonJCheckBox);
		rowPane.add(new JSeparator(), new JSeparator());
		rowPane.add(new JLabel("Auto Hide"), autoHideJCheckBox);
		rowPane.add(new JLabel(HIDE_AT_FIRST_LABEL_TEXT), hideAtFirstJCheckBox);
		rowPane.add(new JLabel(AUTO_HIDE_LABEL_TEXT), autoHidePeriodJTextField);
		rowPane.add(new JLabel(EXIT_SHOW_PERIOD_LABEL_TEXT), exitDesktopShowPeriodJTextField);
		getContentPane().add(rowPane);
		pack();
		// With no parent frame, as from the no-argument constructor, the packed dialog is centred
		// on the screen instead.
		if(parentFrame!=null)
			UI.CenterInParent(parentFrame, this);
		else
			UI.CenterOnScreen(this);
	}

	public ButtonPanelConfigDialog() {
		this(null);
	}
	
	/**
	 * Each period is shown as decimal text, so 5000 becomes "5000". The hide-at-first flag and
	 * both periods are also kept in the set-state fields.
	 */
	public void setConfig(ButtonPanelConfig buttonPanelConfig) {
		showButtonLabelsJCheckBox.setSelected(buttonPanelConfig.showButtonLabel);
		showOptionsButtonJCheckBox.setSelected(buttonPanelConfig.showOptionsButton);
		showCopyButtonJCheckBox.setSelected(buttonPanelConfig.showCopyButton);
		showPasteButtonJCheckBox.setSelected(buttonPanelConfig.showPasteButton);
		showClipboardButtonJCheckBox.setSelected(buttonPanelConfig.showClipboardButton);
		showRecordScriptButtonJCheckBox.setSelected(buttonPanelConfig.showRecordScriptButton);
		showPlayScriptButtonJCheckBox.setSelected(buttonPanelConfig.showPlayScriptButton);
		showRecordSessionButtonJCheckBox.setSelected(buttonPanelConfig.showRecordSessionButton);
		showCtrlAltDelButtonJCheckBox.setSelected(buttonPanelConfig.showCtrlAltDelButton);
		showRefreshButtonJCheckBox.setSelected(buttonPanelConfig.showRefreshButton);
		showTXRXRatesButtonJCheckBox.setSelected(buttonPanelConfig.showTXRXRatesButton);
		autoHideJCheckBox.setSelected(buttonPanelConfig.autoButtonPanelEnabled);
		initiallyHideSetState = buttonPanelConfig.initiallyHide;
		hideAtFirstJCheckBox.setSelected(buttonPanelConfig.initiallyHide);
		autoHideButtonPanelPeriodMSSetState = buttonPanelConfig.autoHideButtonPanelPeriodMS;
		autoHidePeriodJTextField.setText(""+buttonPanelConfig.autoHideButtonPanelPeriodMS);
		exitDesktopPeriodMSSetState = buttonPanelConfig.exitDesktopPeriodMS;
		exitDesktopShowPeriodJTextField.setText(""+buttonPanelConfig.exitDesktopPeriodMS);
	}

	/**
	 * Fills in and returns the same object it is given, so the caller's config changes in place.
	 */
	public ButtonPanelConfig getConfig(ButtonPanelConfig buttonPanelConfig) {
		buttonPanelConfig.showButtonLabel=showButtonLabelsJCheckBox.isSelected();
		buttonPanelConfig.showOptionsButton = showOptionsButtonJCheckBox.isSelected();
		buttonPanelConfig.showCopyButton = showCopyButtonJCheckBox.isSelected();
		buttonPanelConfig.showPasteButton = showPasteButtonJCheckBox.isSelected();
		buttonPanelConfig.showClipboardButton = showClipboardButtonJCheckBox.isSelected();
		buttonPanelConfig.showRecordScriptButton = showRecordScriptButtonJCheckBox.isSelected();
		buttonPanelConfig.showPlayScriptButton = showPlayScriptButtonJCheckBox.isSelected();
		buttonPanelConfig.showRecordSessionButton = showRecordSessionButtonJCheckBox.isSelected();
		buttonPanelConfig.showCtrlAltDelButton = showCtrlAltDelButtonJCheckBox.isSelected();
		buttonPanelConfig.showRefreshButton = showRefreshButtonJCheckBox.isSelected();
		buttonPanelConfig.showTXRXRatesButton = showTXRXRatesButtonJCheckBox.isSelected();
		buttonPanelConfig.autoButtonPanelEnabled = autoHideJCheckBox.isSelected();
		buttonPanelConfig.initiallyHide = hideAtFirstJCheckBox.isSelected(); 
		try {
			buttonPanelConfig.autoHideButtonPanelPeriodMS = Integer.parseInt(autoHidePeriodJTextField.getText());
			// Values under 2000 are raised to 2000, so typing 1500 or -3 stores 2000.
			if(buttonPanelConfig.autoHideButtonPanelPeriodMS<2000)
				buttonPanelConfig.autoHideButtonPanelPeriodMS=2000;
		}
		catch(java.lang.NumberFormatException e) {
			// Text that is not an integer, including an empty field, falls back to 5000. If 5000
			// was loaded, this counts as no change.
			buttonPanelConfig.autoHideButtonPanelPeriodMS=5000;
		}

		try {
			buttonPanelConfig.exitDesktopPeriodMS = Integer.parseInt(exitDesktopShowPeriodJTextField.getText());
		}
		catch(java.lang.NumberFormatException e) {
			// The exit period has no lower bound. Unparseable text becomes 500, while a negative
			// number is stored as typed.
			buttonPanelConfig.exitDesktopPeriodMS=500;
		}
		
		// Each later check overwrites the earlier one, so when several settings changed only the
		// last is named. Changing both hide-at-first and the exit period names only the exit
		// period.
		String restartOption = "";
		if( initiallyHideSetState != buttonPanelConfig.initiallyHide)
			restartOption = HIDE_AT_FIRST_LABEL_TEXT;
		
		if( autoHideButtonPanelPeriodMSSetState != buttonPanelConfig.autoHideButtonPanelPeriodMS)
			restartOption = AUTO_HIDE_LABEL_TEXT;
		
		if( exitDesktopPeriodMSSetState != buttonPanelConfig.exitDesktopPeriodMS)
			restartOption = EXIT_SHOW_PERIOD_LABEL_TEXT;
		
		// The edited values are returned whether or not the warning appears.
		if(restartOption.length()>0) {
			Dialogs.showErrorDialog(null, "Warning", "'"+restartOption+"' changed. Please restart dalvinia to activate this option.");
		}
		// This runs after the restart check. Turning off auto hide forces hide-at-first off, and
		// the forced value itself never triggers a warning.
		if(buttonPanelConfig.autoButtonPanelEnabled == false)
			buttonPanelConfig.initiallyHide = false;
		return buttonPanelConfig;
	}

}
