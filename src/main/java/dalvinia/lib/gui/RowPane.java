package dalvinia.lib.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel of rows, each a label with its field beside it, or one component across the row.
 */
public class RowPane extends JPanel {
    private int rows;

    public RowPane() {
        super(new GridBagLayout());
    }

    private GridBagConstraints getConstraints(int column, int width) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = column;
        constraints.gridy = rows;
        constraints.gridwidth = width;
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.anchor = GridBagConstraints.WEST;
        if (column > 0 || width > 1) {
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
        }
        return constraints;
    }

    /**
     * Adds a row: the label on the left, the field on the right
     */
    public void add(Component label, Component field) {
        add(label, getConstraints(0, 1));
        add(field, getConstraints(1, 1));
        rows++;
    }

    /**
     * Adds a row holding one component across both columns
     */
    public Component add(Component component) {
        add(component, getConstraints(0, 2));
        rows++;
        return component;
    }

    /**
     * Removes the row of a label and its field
     */
    public void remove(Component label, Component field) {
        remove(label);
        remove(field);
    }

    public void removeAll() {
        super.removeAll();
        rows = 0;
    }
}
