package dalvinia.lib.gui;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * This class provides some static methods that take care of showing dialog boxes.
 *
 *
 *
 */
public class Dialogs {

    /**
     * Modal; returns only after the user closes the box.
     */
    public static void showErrorDialog(Frame frame, String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * shows yes/no dialog. The return value can be evaluated by comparing with
     * JOPtionPane.YES_OPTION, JOPtionPane.No_OPTION
     * @param frame main frame
     * @param title dialog title
     * @param message message
     * @return result of dialog
     */
    public static int showYesNoDialog(Frame frame, String title, String message) {
        // Blocks until answered; closing the dialog returns JOptionPane.CLOSED_OPTION, which is
        // neither yes nor no.
        return JOptionPane.showConfirmDialog(frame, message, title, JOptionPane.YES_NO_OPTION);
    }
}
