package dalvinia.lib.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A dialog with a forms panel and a OK and Cancel buttons on the bottom of the form
 *
 */
public class GenericOKCancelDialog extends VisitPCJDialog implements ActionListener
{
    /**
     * Kept so later calls to add(Component) can re-centre over the same parent; null means centre
     * on the screen.
     */
    private Frame frame;
    protected OKCancelButtonPanel okPanel = new OKCancelButtonPanel();


    public GenericOKCancelDialog(Frame frame, String title, boolean modal)
    {
        super(frame, title, modal);
        this.frame = frame;
        // The button panel takes the south region before pack, so the first size already includes
        // it. The center region is filled later through add(Component).
        this.getContentPane().add(okPanel, BorderLayout.SOUTH);
        this.pack();
        // Centring uses the packed size, so it must come after pack().
        if (frame != null) {
            UI.CenterInParent(frame, this);
        } else {
            UI.CenterOnScreen(this);
        }
        // Both OK and Cancel reach actionPerformed, which only hides the dialog. Callers read
        // isOkSelected afterwards to tell which was pressed.
        okPanel.addActionListener(this);
    }

    /**
     * Handle the OK and Cancel buttons being pressed by closing the dialog
     * @param e The action event that is being used to notify the listener
     */
    public void actionPerformed(ActionEvent e)
    {
            setVisible(false);
    }

    /**
     * Get the button panel
     * @return The button panel
     */
    public OKCancelButtonPanel getButtonPanel()
    {
        return okPanel;
    }

    /**
     * Get whether the ok button is selected
     * @return True if ok is selected
     */
    public boolean isOkSelected()
    {
        return okPanel.isOkSelected();
    }

    /**
     * Add a component to the center of the dialog panel
     * @param component The component to be added to the dialog
     * @return The component that was added
     */
    public Component add(Component component)
    {
        // Replaces whatever was in the center region. The dialog is re-packed and re-centred
        // because its size changes with the new content.
        getContentPane().add(component, BorderLayout.CENTER);
        pack();
        if (frame != null) {
            UI.CenterInParent(frame, this);
        } else {
            UI.CenterOnScreen(this);
        }
        return component;
    }

    /**
     * Remove all the components in the dialog panel but the OK and Cancel buttons
     */
    public void removeAll()
    {
        // The button panel added in the constructor is put back, so the dialog can still be
        // confirmed or cancelled.
        getContentPane().removeAll();
        getContentPane().add(okPanel, BorderLayout.SOUTH);
    }


    /**
     * Get the ok cancel button panel
     * @return The ok cancel button panel
     */
    public OKCancelButtonPanel getOKPanel()
    {

             return okPanel;
    }

    /**
     * Request focus for the OK button
     */
    public void requestOKButtonFocus()
    {
    	okPanel.requestOKButtonFocus();
    } 

    /**
     * Request focus for the cancel button
     */
    public void requestCancelButtonFocus()
    {
    	okPanel.requestCancelButtonFocus();
    }

}
