package dalvinia.lib.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 *  Implement a panel with an Ok and Cancel button.  It is then possible to add other actions.
 * The getter and setter for if the ok button is pressed is also implemented
 */

public class OKCancelButtonPanel extends JPanel implements ActionListener {
    private FlowLayout flowLayout1 = new FlowLayout(FlowLayout.RIGHT);
    private JButton canceljButton = new JButton();
    private JButton okjButton = new JButton();
    /**
     * True after OK or selectOKButton. False after Cancel and whenever the panel is made visible
     * again.
     */
    private boolean okSelected = false;
    private Vector<ActionListener> actionListeners = new Vector();

    /**
     * Create the ok cancel button pannel
     */
    public OKCancelButtonPanel() {
        super();
        try {
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }


    private void jbInit() throws Exception {
        canceljButton.setText("Cancel");
        canceljButton.addActionListener(this);
        this.setLayout(flowLayout1);
        okjButton.setText("Ok");
        okjButton.addActionListener(this);
        // OK is added first, so in the right-aligned flow it sits to the left of Cancel.
        this.add(okjButton, null);
        this.add(canceljButton, null);
    }

    /**
     * Performe and action for when either the ok or cancel button is pressed
     * @param e The information surounding the button press
     */
    public void actionPerformed(ActionEvent e) {
        // The flag is set before listeners run, so a listener calling isOkSelected already sees
        // the new choice.
        if (e.getSource() == okjButton) {
            this.okSelected = true;
        }

        if (e.getSource() == canceljButton) {
            this.okSelected = false;
        }

        // Listeners run in the order they were added. A listener added twice is called twice.
        for (ActionListener actionListener: actionListeners) {
            actionListener.actionPerformed(e);
        }
    }


    /**
     * Add another action listener that the ok cancel button panel should notify when an action is performed.
     * @param al The action listener
     */
    public void addActionListener(ActionListener al) {
        actionListeners.add(al);
    }


    /**
     * Remove an action listener
     * @param al The action listener to remove
     */
    public void removeActionListener(ActionListener al) {
        // Removes only the first registration of the listener.
        actionListeners.remove(al);
    }

    /**
     * Remove all action listeners
     */
    public void removeAllActionListeners() {
        actionListeners.removeAllElements();
    }

    /**
     * Have the focus on the ok button
     */
    public void requestOKButtonFocus() {
        okjButton.requestFocus();
    }

    /**
     * Have the focus on the cancel button
     */
    public void requestCancelButtonFocus() {
        canceljButton.requestFocus();
    }

    /**
     * Simulate OK being selected
     */
    public void selectOKButton() {
        // Only sets the flag. No listener is notified and nothing is hidden.
        okSelected = true;
    }

    /**
     * Determain if the OK button is selected
     * @return true if the OK button is selected
     */
    public boolean isOkSelected() {
        return okSelected;
    }


    /**
     * Set the ok cancel buttons visible or not
     * @param visible Set visible or not
     */
    public void setVisible(boolean visible) {
        // Showing the panel clears any earlier OK. Hiding it keeps the flag so the choice can
        // still be read afterwards.
        if (visible) {
            okSelected = false;
        }

        super.setVisible(visible);


    }

    /**
     * Get the ok button jbutton
     * @return The ok button
     */
    public JButton getOKButton() {
        return okjButton;
    }


    /**
     * Get the cancel button jButton
     * @return The cancel button
     */
    public JButton getCancelButton() {
        return canceljButton;
    }

    /**
     * Get the ok button jbutton
     * @return The ok button
     */
    public JButton getOKJButton() {
        return okjButton;
    }


    /**
     * Get the cancel button jButton
     * @return The cancel button
     */
    public JButton getCancelJButton() {
        return canceljButton;
    }


}
