package dalvinia.lib.gui;

/**
 * class to hold the data (2-dimensional array) of a table.
 * The number of rows and columns can be changed; existing values are kept
 * as far as they fit into the new size.
 * 
 */
public class DataSource {

    /**
     * number of actual rows
     */
    int rows;
    /**
     * number of actual columns
     */
    int cols;
    /** data array to be displayed in the table */
    Object[][] objectArray = new Object[0][0];

    public DataSource() {
        this(0, 0);
    }

    public DataSource(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        objectArray = new Object[rows][cols];
    }

    /**
     * set the number of rows to <code>newRowCount</code>
     * @param newRowCount new number of rows
     */
    private void changeRowCount(int newRowCount) {
        // Rows below the smaller of the old and new count are kept, trailing rows are dropped and
        // added rows hold nulls. Example: 3x2 set to 5 rows keeps rows 0-2, while rows 3 and 4
        // hold two nulls each. A negative count throws NegativeArraySizeException.
        Object[][] newObjectArray = new Object[newRowCount][cols];
        for (int r = 0; r < newRowCount; r += 1) {
            if (r < objectArray.length) {
                // Copies exactly cols entries, so every stored row must have cols entries.
                System.arraycopy(objectArray[r], 0, newObjectArray[r], 0, cols);
            }
        }
        objectArray = newObjectArray;
        rows = newRowCount;
    }

    /**
     * set the number of rows to <code>newRowCount</code>
     * @param newRowCount new number of rows
     */
    public void setRows(int newRowCount) {
        changeRowCount(newRowCount);
    }

    /**
     * set the number of columns to <code>newColumnCount</code>
     * @param newColumnCount new number of columns
     */
    private synchronized void changeColumnCount(int newColumnCount) {
        // Example: 2 columns set to 4 keeps columns 0-1 and leaves 2-3 null; set to 1, only column
        // 0 is kept.
        Object[][] newObjectArray = new Object[rows][newColumnCount];
        for (int r = 0; r < objectArray.length; r += 1) {
            for (int c = 0; c < cols; c += 1) {
                if (c < newColumnCount) {
                    newObjectArray[r][c] = objectArray[r][c];
                }
            }
        }
        objectArray = newObjectArray;
        cols = newColumnCount;
    }

    /**
     * set the number of columns to <code>newColumnCount</code>
     * @param newColumnCount new number of columns
     */
    public void setColumns(int newColumnCount) {
        changeColumnCount(newColumnCount);
    }

    /**
     * returns the value at position row, col
     * @param row
     * @param col
     */
    public Object getValueAt(int row, int col) {
        // An index outside the current size throws ArrayIndexOutOfBoundsException.
        return objectArray[row][col];
    }

    /**
     * sets the value at position row, col
     * @param row
     * @param col
     * @param theValue
     */
    public void setValueAt(int row, int col, long theValue) {
        // Numbers are stored boxed, so a reader gets a Long or Double and must cast it.
        objectArray[row][col] = new Long(theValue);
    }

    /**
     * sets the value at position row, col
     * @param row
     * @param col
     * @param theValue
     */
    public void setValueAt(int row, int col, double theValue) {
        objectArray[row][col] = new Double(theValue);
    }

    /**
     * sets the value at position row, col
     * @param row
     * @param col
     * @param theValue
     */
    public void setValueAt(int row, int col, String theValue) {
        objectArray[row][col] = theValue;
    }

    /** @return number of rows */
    public int getRows() {
        return rows;
    }

    /** @return number of columns */
    public int getCols() {
        return cols;
    }
}
