package dalvinia.mtightvnc;

import java.awt.Frame;

import javax.swing.BorderFactory;

import dalvinia.lib.gui.GenericOKCancelDialog;

/**
 * Modal dialog around the viewer's OptionsPanel. Ok takes the choices as the values in effect,
 * Cancel or closing the window puts the values in effect back.
 */
public class OptionsDialog extends GenericOKCancelDialog {

	private OptionsPanel optionsPanel;

	public OptionsDialog(Frame parentFrame, OptionsPanel optionsPanel) {
		super(parentFrame, "VNC Options", true);
		this.optionsPanel = optionsPanel;
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(optionsPanel);
		// The super constructor packed a native window of the buttons alone. With no window manager,
		// X11 reports that size late, on its own thread, and a later move could shrink the dialog to
		// it again. The native window is made anew at the full size, so no stale size is reported.
		dispose();
		setSize(getPreferredSize());
		pack();
	}

	public void setVisible(boolean visible) {
		if (visible)
			okPanel.setVisible(true);
		super.setVisible(visible);
		if (visible) {
			if (isOkSelected())
				optionsPanel.readChoices();
			else
				optionsPanel.showValues();
		}
	}
}
