package dalvinia.lib.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A class for choosing the users look and feel settings
 *
 */
public class LookAndFeelFrame extends VisitPCJFrame implements ActionListener {
    /**
     * The standard width for the component fields
     */
    public static final int FieldWidth = 20;

    /**
     * The file that the look and feel configuration is saved into
     */
    public static final String LookAndFeelConfigFile = "dalvinia.LookAndFeel.cfg";
    private JPanel buttonPanel;

    /**
     * A row pane to make the layout easier
     */
    public RowPane rowPane = new RowPane();


    /**
     * The combo box entries follow this array's order, so a combo index doubles as an index into
     * it.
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
    public JLabel lookAndFeelLabel = new JLabel("Look and feels");



    public LookAndFeelFrame(Frame parentFrame, String title) {
        super(title);
        // A fresh config has index 0, and that index is used if loading does not replace it.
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
        // Applied before the listener is attached, so selecting the saved index does not trigger a
        // save.
        loadLookAndFeel();
        lookAndFeelComboBox.addActionListener(this);

        rowPane.add(lookAndFeelLabel, lookAndFeelComboBox);

        // Added without a constraint, which a BorderLayout content pane places in the center.
        getContentPane().add(rowPane);

        // Applied again now that the row pane sits in the frame, so the UI update and pack cover
        // it.
        setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);

        buttonPanel = new JPanel();

        // Created after the look and feel is applied, so it picks that one up. It is added after
        // the last pack, so the frame's size does not include it until packed again.
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * The panel is empty until callers add their own buttons to it.
     */
    public JPanel getButtonPanel() {
        return buttonPanel;
    }

    private void loadLookAndFeel() {
        try {
            setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void setLookAndFeel(int selectedIndex) {
        // A negative index leaves the current look and feel. An index past the end throws, and
        // that is printed below.
        if (selectedIndex >= 0) {
            try {
                UIManager.LookAndFeelInfo[] lookAndFeels = null;

                lookAndFeels = UIManager.getInstalledLookAndFeels();

                UIManager.setLookAndFeel( lookAndFeels[selectedIndex].getClassName() );

                // Existing components keep their old UI delegates until updated. The row pane is
                // updated on its own because on the first call it is not yet in the frame.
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
     * Only combo events are acted on. Events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == lookAndFeelComboBox) {

            int selectedIndex = lookAndFeelComboBox.getSelectedIndex();

            setLookAndFeel(selectedIndex);

            // The choice is saved on every change, not on closing the frame.
            lookAndFeelConfig.lookAndFeelIndex = selectedIndex;

            try {
                lookAndFeelConfig.save(LookAndFeelConfigFile);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } 
    }

    public void enableControl(boolean enabled) {
        lookAndFeelComboBox.setEnabled(enabled);
    }
}
