package dalvinia.lib.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A class for choosing the users look and feel settings
 *
 */
public class LookAndFeelDialog extends GenericOKCancelDialog implements ActionListener {
    /**
     * The standard width for the component fields
     */
    public static final int FieldWidth = 20;

    /**
     * The file that the look and feel configuration is saved into
     */
    public static final String LookAndFeelConfigFile = "dalvinia.LookAndFeel.cfg";

    /**
     * A row pane to make the layout easier
     */
    public RowPane rowPane = new RowPane();


    /**
     * The combo box entries are built in this array's order, so a combo index is also an index
     * into this array.
     */
    private UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();

    /**
     * The look and feel combo box that allows the user to select the look and feel
     */
    public JComboBox lookAndFeelComboBox;
    private LookAndFeelConfig lookAndFeelConfig;

    /**
     * The look and feels label to the left of the combo box <code>lookAndFeelComboBox</code>
     */
    public JLabel lookAndFeelLabel = new JLabel("Look and feel");



    public LookAndFeelDialog(Frame parentFrame, String title) {
        super(parentFrame, title, true);
        // A fresh config has index 0, the first installed look and feel. That is the value used if
        // loading does not replace it.
        lookAndFeelConfig = new LookAndFeelConfig();

        try {
            lookAndFeelConfig.load(LookAndFeelConfigFile);

        } catch (Exception e) {
            // just let it be empty and the defaults will be taken
        }

        init();
    }
    private void init() {
        Vector lookAndFeelList = new Vector();

        for (int i = 0; i < lookAndFeels.length; i++) {
            lookAndFeelList.addElement(lookAndFeels[i].getName());
        }

        lookAndFeelComboBox = new JComboBox(lookAndFeelList);
        // Applied before the listener is attached, so selecting the saved index here does not
        // trigger a save.
        loadLookAndFeel();
        lookAndFeelComboBox.addActionListener(this);

        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);

        getContentPane().add(rowPane, BorderLayout.CENTER);

        // Applied again once the row pane is in the content pane, so the UI update and pack cover
        // the final layout.
        setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);
    }
    private void loadLookAndFeel() {
        try {
            setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void setLookAndFeel(int selectedIndex) {
        // A negative index, such as -1 from a combo with no selection, leaves the current look and
        // feel. An index past the end throws, and that is printed below.
        if (selectedIndex >= 0) {
            try {
                UIManager.LookAndFeelInfo[] lookAndFeels = null;

                lookAndFeels = UIManager.getInstalledLookAndFeels();

                UIManager.setLookAndFeel( lookAndFeels[selectedIndex].getClassName() );

                // Components that already exist keep their old UI delegates until updated. The row
                // pane is updated separately because on the first call it is not yet inside the
                // dialog.
                SwingUtilities.updateComponentTreeUI(this);

                SwingUtilities.updateComponentTreeUI(rowPane);

                lookAndFeelComboBox.setSelectedIndex(selectedIndex);

                this.pack();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
    /**
     * The OK/Cancel panel also notifies this method because the parent registered this dialog.
     * Events from any source other than the combo only hide the dialog.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == lookAndFeelComboBox) {

            int selectedIndex = lookAndFeelComboBox.getSelectedIndex();

            setLookAndFeel(selectedIndex);

            // The choice is saved on every change, so it persists even if Cancel is pressed
            // afterwards.
            lookAndFeelConfig.lookAndFeelIndex = selectedIndex;

            try {
                lookAndFeelConfig.save(LookAndFeelConfigFile);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            setVisible(false);
        }
    }

    public void enableControl(boolean enabled) {
        lookAndFeelComboBox.setEnabled(enabled);
    }
}
