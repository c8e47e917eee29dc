/*
 * Stores a colour for each row of a DataSource in an array that setRows resizes along with the
 * rows, so setRowColor and getRowColor index it directly by row.
 */
package dalvinia.lib.gui;

import java.awt.Color;

/**
 * A row data source that allows the colours of the rows to be set individually
 *
 */
public class RowColorDataSource extends DataSource {
    Color rowColors[];

    public RowColorDataSource() {
        super();
        rowColors = new Color[0];
    }
    public RowColorDataSource(int rows, int cols) {
        super(rows, cols);
        rowColors = new Color[rows];
    }


    public void setRows(int newRowCount) {
        super.setRows(newRowCount);
        Color newRowColors[] = new Color[newRowCount];

        // Copies colours only up to the shorter of the two lengths; growing from 2 to 4 rows
        // leaves rows 2 and 3 null.
        for (int i = 0; i < newRowCount; i++) {
            if (i < rowColors.length) {
                newRowColors[i] = rowColors[i];
            }
        }

        rowColors = newRowColors;
    }

    public void setRowColor(int row, Color color) {
        rowColors[row] = color;
    }

    public Color getRowColor(int row) {
        return rowColors[row];
    }
}
