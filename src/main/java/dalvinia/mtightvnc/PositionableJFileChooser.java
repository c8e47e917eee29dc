/*
 * Shows the file chooser in a new modal dialog placed at given screen coordinates, and returns how
 * it closed: approve, cancel or error.
 */
package dalvinia.mtightvnc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import dalvinia.lib.gui.VisitPCJDialog;

public class PositionableJFileChooser extends JFileChooser  {
	private VisitPCJDialog dialog;
	private int returnValue = JFileChooser.ERROR_OPTION;

	public int showDialog(Component parent, String approveButtonText, int x, int y) {

		if (approveButtonText != null) {
			setApproveButtonText(approveButtonText);
			setDialogType(JFileChooser.CUSTOM_DIALOG);
		}

		Frame frame;
		if (parent instanceof Frame) {
			frame = (Frame)parent;
		} else {
			// This gives null when no Frame encloses parent.
			frame = (Frame)SwingUtilities.getAncestorOfClass(
					Frame.class, parent);
		}
		String title = getUI().getDialogTitle(this);

		dialog = new VisitPCJDialog(frame, title, true);

		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				returnValue = JFileChooser.CANCEL_OPTION;
			}
		});

		dialog.getContentPane().add(this, BorderLayout.CENTER);

		dialog.pack();
		dialog.setLocation(x, y);

		rescanCurrentDirectory();

		// Reset before showing, so a result from an earlier call cannot carry into this one.
		returnValue = JFileChooser.ERROR_OPTION;

		// Blocks while the modal dialog is up. approveSelection, cancelSelection or the closing
		// listener set returnValue before the call returns.
		dialog.setVisible(true);
		// Hidden by approve, cancel or close; its window is released, as each call builds a new one.
		dialog.dispose();

		return returnValue;
	}


	public void approveSelection() {
		returnValue = JFileChooser.APPROVE_OPTION;
		// dialog is null when the chooser is used outside showDialog, and then only the
		// JFileChooser behaviour runs.
		if (dialog != null) {
			dialog.setVisible(false);
		}
		super.approveSelection();
	}

	public void cancelSelection() {
		returnValue = JFileChooser.CANCEL_OPTION;
		if (dialog != null) {
			dialog.setVisible(false);
		}
		super.cancelSelection();
	}

}
