package dalvinia.lib.gui;

import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A <code>JTable</code> with a set of default table properties applied
 *
 */
@SuppressWarnings("serial")
public class GenericTable extends JTable {
    /**
     * Construct a table with default values
     */
    public GenericTable() {
        super();
        setDefaultTableProperties();
    }

    /**
     * Construct a table from a table
     * @param tableModel The table model to construct the table from
     */
    public GenericTable(TableModel tableModel) {
        super(tableModel);
        setDefaultTableProperties();
    }

    /**
     * Construct a table from a table model and a column model
     * @param tableModel The model to construct the table from
     * @param tableColumnModel The column model
     */
    public GenericTable(TableModel tableModel, TableColumnModel tableColumnModel) {
        super(tableModel, tableColumnModel);
        setDefaultTableProperties();
    }

    /**
     * Construct the table from a table model, column model and a list selection model
     * @param tableModel The table model
     * @param tableColumnModel The column model
     * @param listSelectionModel The list selection model
     */
    public GenericTable(TableModel tableModel, TableColumnModel tableColumnModel, ListSelectionModel listSelectionModel) {
        super(tableModel, tableColumnModel, listSelectionModel);
        setDefaultTableProperties();
    }

    /**
     * Construct a tables with the specified default values
     * @param theData The data to be placed in the table
     * @param cols The columns to be placed in the table
     */
    public GenericTable(Object[][] theData, Object[] cols) {
        super(theData, cols);
        setDefaultTableProperties();

    }

    /**
     * Construct a table with the specified size
     * @param rows the number of rows to allocate
     * @param cols the number of columns to allocate
     */
    public GenericTable(int rows, int cols) {
        super(rows, cols);
        setDefaultTableProperties();
    }

    /**
     * Construct a table with the specified row data and column names
     * @param rowData A list of row data
     * @param colNames A list of column names
     */
    public GenericTable(Vector rowData, Vector colNames) {
        super(rowData, colNames);
        setDefaultTableProperties();
    }


    /**
     * Edit the cell at the specified <code>row</code> and <code>column</code> and request focus for the editor
     * @param row the row to start editing at
     * @param col the column to start editing at
     * @return true if editing was successful
     */
    public boolean editCellWithFocusAt(int row, int col) {
        // editorComp is only set once editing has started, so focus is requested only when
        // editCellAt returned true.
        boolean retval = super.editCellAt(row, col);
        if (retval != false) {
            editorComp.requestFocus();
        }
        return retval;
    }

    /**
     * Edit the cell at the specified <code>row</code> and <code>column</code>
     * @param row the row to start editing at
     * @param col the column to start editing at
     * @param e The event that prompted the request to edit the cell
     * @return true if editing was successful
     */
    public boolean editCellAt(int row, int col, EventObject e) {
        return super.editCellAt(row, col, e);
    }


    /**
     * Every constructor calls this after super(...), so all construction paths end up with the
     * same table behaviour.
     */
    private void setDefaultTableProperties() {
        // Typing on a selected cell does not start an edit. Editing has to be started explicitly,
        // for example through editCellWithFocusAt.
        putClientProperty("JTable.autoStartsEdit", new Boolean(false));
        // An open editor is ended when focus moves to another component, so a half-typed value is
        // not left in the cell editor.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Dragging a column border only takes width from, or gives it to, the neighbouring column.
        // The other columns keep their widths.
        setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
        // Only one row can be selected at a time.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
}
