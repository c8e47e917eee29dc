/*
 * Shows text passed between the local machine and the remote desktop in an editable window.
 * setCutText fills the text area with incoming text. When the window loses focus after the text
 * was edited, the new text goes back through the viewer. The buttons copy the area to the system
 * clipboard, load the system clipboard into the area and send it to the server through viewer.rfb,
 * clear the area, or hide the window.
 */
package dalvinia.mtightvnc;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import dalvinia.lib.gui.VisitPCJFrame;

class ClipboardFrame extends VisitPCJFrame
implements WindowListener, ActionListener {

	JTextArea textArea;
	JButton clearButton, closeButton,copyButton,pasteButton;
	/**
	 * Holds the last text set or sent back. It is null until setCutText first runs, so
	 * windowDeactivated sends nothing before then.
	 */
	String selection;
	VncViewer viewer;
	JPanel buttonPanel;

	ClipboardFrame(VncViewer vncViewer) {
		super("VNC Clipboard");

		viewer = vncViewer;

		setLayout(new BorderLayout());

		textArea = new JTextArea(24, 80);
		add(new JScrollPane(textArea), BorderLayout.NORTH);

		buttonPanel = new JPanel();
		
		copyButton = new JButton("Copy");
		copyButton.setToolTipText("Copy all the text shown to the local clipboard");
		buttonPanel.add(copyButton);
		copyButton.addActionListener(this);
		
		pasteButton = new JButton("Paste");
		pasteButton.setToolTipText("Copy all the text shown to the remote clipboard");
		buttonPanel.add(pasteButton);
		pasteButton.addActionListener(this);

		clearButton = new JButton("Clear");
		clearButton.setToolTipText("Clear the clipboard");
		buttonPanel.add(clearButton);
		clearButton.addActionListener(this);

		closeButton = new JButton("Close");
		closeButton.setToolTipText("Close the clipboard window");
		buttonPanel.add(closeButton);
		closeButton.addActionListener(this);

		add(buttonPanel, BorderLayout.SOUTH);

		pack();
		
		addWindowListener(this);
	}

	void setCutText(String text) {
		selection = text;
		textArea.setText(text);
		if (isVisible()) {
			textArea.selectAll();
		}
	}

	String getCutText() {
		return textArea.getText();
	}

	public void windowDeactivated(WindowEvent evt) {
		if ( (selection != null) &&
				!(selection.equals(textArea.getText())) ) {
			selection = textArea.getText();
			viewer.setCutText(selection);
		}
	}

	public void windowClosing(WindowEvent evt) {
		// Hides rather than disposes, so the same frame and its text can be shown again.
		setVisible(false);
	}

	public void windowActivated(WindowEvent evt) { }
	public void windowOpened(WindowEvent evt) { }
	public void windowClosed(WindowEvent evt) { }
	public void windowIconified(WindowEvent evt) { }
	public void windowDeiconified(WindowEvent evt) { }

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == clearButton) {
			textArea.setText("");
		} else if (evt.getSource() == closeButton) {
			setVisible(false);
		}
		else if (evt.getSource() == copyButton) {
			StringSelection ss = new StringSelection(textArea.getText());
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		}
		else if (evt.getSource() == pasteButton) {
			Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				// Only the string flavour is read. Non-text clipboard contents make
				// getTransferData throw, which lands in the catch below.
				String clipboardText = (String) system.getContents(null).getTransferData(DataFlavor.stringFlavor);

				textArea.setText(clipboardText);
				// selection is not updated here, so a later deactivation, once selection is set,
				// also passes this text to viewer.setCutText.
				viewer.rfb.writeClientCutText(textArea.getText());
			}
			catch(Exception e) {
				JOptionPane.showMessageDialog(this, "Failed to set the clipboard on "+viewer.rfb.desktopName);
			}
		}
	}
}
