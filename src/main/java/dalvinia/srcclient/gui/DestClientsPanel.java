/*
 * Shows the PCs the server reports for the user in a two-column table of name and type, with
 * Connect, Refresh and Auto connect controls below it. A VNCSrcClientHandler registered through
 * registerGUIHandler receives the actions and table clicks, and it then reads the choice back
 * through getSelectedPC, getPCName and getSelectedPCTypeDescription. New lists arrive through
 * setDestClientsDetails, which swaps the model's rows on the event thread and restores the
 * previous selection by matching name and type. The nested table model reads the same rows vector
 * as the getters, so both see the same list.
 */
package dalvinia.srcclient.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import dalvinia.destclient.DestClientConfig;
import dalvinia.destclient.DestClientDetails;
import dalvinia.lib.gui.StatusBar;
import dalvinia.srcclient.VNCSrcClientHandler;

/**
 * The remote tab of the VNC source client: the user's PCs connected to the server, with the
 * Connect and Refresh buttons and the Auto connect checkbox that VNCSrcClientHandler listens to.
 */
public class DestClientsPanel extends JPanel
{
	/**
	 * These are the texts of the Type column. A selection is restored only when both the PC name
	 * and this text still match.
	 */
	public static final String PORT_FWD_DESCRIPTION = "Port FWD";
	public static final String FILE_XFER_DESCRIPTION = "File XFER";
	public static final String VNC_DESCRIPTION = "VNC";

	private DestClientsTableModel model = new DestClientsTableModel();
	private JTable destClientsTable = new JTable(model);
	private JButton connectButton = new JButton("Connect");
	private JButton refreshButton = new JButton("Refresh");
	private JCheckBox autoConnectField = new JCheckBox("Auto connect");
	private StatusBar statusBar = new StatusBar();

	public DestClientsPanel()
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());
		// At most one row can be selected, so getSelectedPC names a single PC.
		destClientsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		connectButton.setToolTipText("Connect to the selected PC");
		refreshButton.setToolTipText("Reload the list of PCs from the server");
		autoConnectField.setToolTipText("Connect using the previous password and VNC options.");

		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(autoConnectField);
		southPanel.add(refreshButton);
		southPanel.add(connectButton);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(new JScrollPane(destClientsTable), BorderLayout.CENTER);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		add(mainPanel, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * The handler receives the button and checkbox actions and the table's mouse events.
	 */
	public void registerGUIHandler(VNCSrcClientHandler vncSrcClientHandler)
	{
		connectButton.addActionListener(vncSrcClientHandler);
		refreshButton.addActionListener(vncSrcClientHandler);
		autoConnectField.addActionListener(vncSrcClientHandler);
		destClientsTable.addMouseListener(vncSrcClientHandler);
	}

	/**
	 * Called from the network thread; the table is updated on the event thread and the selected
	 * PC stays selected while it is still listed.
	 */
	public void setDestClientsDetails(final Vector<DestClientDetails> destClientsDetails)
	{
		// The rows are copied on the calling thread, so later changes the caller makes to its own
		// vector do not reach the table.
		final Vector<DestClientDetails> newRows = new Vector<DestClientDetails>(destClientsDetails);

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The selection is read before the rows are swapped, because it is an index into
				// the old list. With no selection the name is null and the type is empty, and
				// neither matches any row.
				int selectedRow = getSelectedPC();
				String selectedName = selectedRow < 0 ? null : getPCName(selectedRow);
				String selectedType = getSelectedPCTypeDescription();

				model.rows = newRows;
				model.fireTableDataChanged();

				// A PC listed again under the same name but another type is not reselected. For
				// example, a selected VNC row named office stays selected only if the new list
				// still holds office with type VNC.
				for (int row = 0; row < newRows.size(); row++)
				{
					if (getPCName(row).equals(selectedName) && getPCTypeDescription(row).equals(selectedType))
					{
						destClientsTable.setRowSelectionInterval(row, row);
					}
				}
			}
		});
	}

	public int getSelectedPC()
	{
		int row = destClientsTable.getSelectedRow();

		// getSelectedRow gives -1 with no selection, and that passes through unchanged. An index
		// at or past the row count is also turned into -1, so callers only need to test for a
		// negative value.
		if (row >= model.getRowCount())
		{
			return -1;
		}

		return row;
	}

	public String getPCName(int row)
	{
		return model.rows.get(row).pcName;
	}

	public String getPCTypeDescription(int row)
	{
		return GetTypeDescription(model.rows.get(row).destClientType);
	}

	/**
	 * @return the type description of the selected PC, or "" when none is selected
	 */
	public String getSelectedPCTypeDescription()
	{
		int row = getSelectedPC();

		if (row < 0)
		{
			return "";
		}

		return getPCTypeDescription(row);
	}

	/**
	 * GENERIC maps to Port FWD and FILE_TRANSFER maps to File XFER. Any other type, null included,
	 * falls through to VNC.
	 */
	private static String GetTypeDescription(DestClientConfig.DEST_CLIENT_TYPES destClientType)
	{
		if (destClientType == DestClientConfig.DEST_CLIENT_TYPES.GENERIC)
		{
			return PORT_FWD_DESCRIPTION;
		}

		if (destClientType == DestClientConfig.DEST_CLIENT_TYPES.FILE_TRANSFER)
		{
			return FILE_XFER_DESCRIPTION;
		}

		return VNC_DESCRIPTION;
	}

	/**
	 * The three controls are switched together, while the table itself is left untouched.
	 */
	public void setActionsEnabled(boolean enabled)
	{
		connectButton.setEnabled(enabled);
		refreshButton.setEnabled(enabled);
		autoConnectField.setEnabled(enabled);
	}

	public JButton getConnectButton()
	{
		return connectButton;
	}

	public JButton getRefreshButton()
	{
		return refreshButton;
	}

	public JCheckBox getAutoConnectField()
	{
		return autoConnectField;
	}

	public StatusBar getStatusBar()
	{
		return statusBar;
	}

	class DestClientsTableModel extends AbstractTableModel
	{
		private String[] columnNames = { "PC Name", "Type" };
		/**
		 * setDestClientsDetails replaces this vector whole, always on the event thread; it is
		 * never edited in place here.
		 */
		volatile Vector<DestClientDetails> rows = new Vector<DestClientDetails>();

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public String getColumnName(int col)
		{
			return columnNames[col];
		}

		public Object getValueAt(int row, int col)
		{
			// Column 0 shows the PC name, and any other column shows the type text.
			return col == 0 ? getPCName(row) : getPCTypeDescription(row);
		}
	}
}
