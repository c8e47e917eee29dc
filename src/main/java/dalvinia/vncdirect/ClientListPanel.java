/*
 * Shows a table of saved VNC connections (desktop name, address, port), with Add, Delete and
 * Connect buttons and an auto-connect checkbox. Rows live in the inner ConnectTableModel.
 * loadParms fills it from a config file when the panel is built, and saveParms writes it back as
 * three parallel lists in a ClientListPanelConfig. Connect, whether by button or double click,
 * passes the selected row and the last click's screen position to a VNCStarter. Because the panel
 * also acts as the viewer listener, a successful connection rewrites the matching row and saves.
 * Toggling the checkbox stores autoConnect in the shared VNCSrcClientConfig.
 */
package dalvinia.vncdirect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import dalvinia.UserOutput;
import dalvinia.DalviNiaConstants;
import dalvinia.lib.gui.StatusBar;
import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.mtightvnc.VncViewerListener;
import dalvinia.srcclient.VNCSrcClient;
import dalvinia.srcclient.VNCSrcClientConfig;
import dalvinia.srcclient.VNCStarter;

public class ClientListPanel extends JPanel
	implements ActionListener, MouseListener, VncViewerListener, ItemListener
{
    /**
     * A bare file name handed to VNCSrcClient.SaveConfig and LoadConfig, which resolve the real
     * path.
     */
    private static final String DefaultConfigFile = "dalvinia_connect_history_panel.cfg";
    private ConnectTableModel model = new ConnectTableModel();
    private JTable connectHistoryTable;
    private JCheckBox autoConnectJCheckbox = new JCheckBox("Auto connect");
    private JButton addButton = new JButton("Add");
    private JButton connectButton = new JButton("Connect");
    private JButton deleteButton = new JButton("Delete");
    private JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private String configFile;
    private VisitPCJFrame srcFrame;
    private JTabbedPane tabbedPane;
    /**
     * Screen coordinates of the most recent click in the table, passed to VNCStarter. Both stay 0
     * until the first click.
     */
    private int xPos;
    private int yPos;
    private JPanel mainPanel;
	private StatusBar statusBar = new StatusBar();
	private UserOutput uo = new UserOutput();
    private VNCSrcClientConfig vncSrcClientConfig;
    
    public ClientListPanel(boolean autoConnect, 
    VisitPCJFrame srcFrame, JTabbedPane tabbedPane, VNCSrcClientConfig vncSrcClientConfig)
    {
        this.srcFrame = srcFrame;
        this.tabbedPane = tabbedPane;
        this.vncSrcClientConfig = vncSrcClientConfig;
		uo.setUserOutputObject(statusBar);
        configFile = DefaultConfigFile;
        
        connectHistoryTable = new JTable(model);
		// The widths 150, 150 and 50 follow the column order name, address, port.
		connectHistoryTable.setPreferredScrollableViewportSize(new Dimension(350, 150));
		connectHistoryTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		connectHistoryTable.getColumnModel().getColumn(1).setPreferredWidth(150);
		connectHistoryTable.getColumnModel().getColumn(2).setPreferredWidth(50);
		connectHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	connectHistoryTable.addMouseListener(this);
	// AbstractTableModel reports Object as every column's class, so this renderer covers all three
	// columns, including the Integer port column.
	connectHistoryTable.setDefaultRenderer(connectHistoryTable.getColumnClass(0), new ToolTipTableCellRenderer());
   
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
	setLayout(new BorderLayout());
	setBorder(BorderFactory.createEtchedBorder());
	autoConnectJCheckbox.setToolTipText("Connect to host using previous password and VNC options.");

        JScrollPane sp = new JScrollPane(connectHistoryTable);
        sp.getViewport().setSize(300, 200);
        mainPanel.add(sp, BorderLayout.CENTER);
    
        deleteButton.setToolTipText("Delete the selected entry");
        // The three button icons are loaded as classpath resources under /dalvinia/images.
        deleteButton.setIcon(new ImageIcon(getClass().getResource("/dalvinia/images/delete.png")));
        deleteButton.addActionListener(this);

        addButton.setToolTipText("Add a table row");
        addButton.setIcon(new ImageIcon(getClass().getResource("/dalvinia/images/add.png")));
        addButton.addActionListener(this);
    
        connectButton.setToolTipText("Connect to the selected VNC server");
        connectButton.setIcon(new ImageIcon(getClass().getResource("/dalvinia/images/connect.png")));
        connectButton.addActionListener(this);
    
        southPanel.add(autoConnectJCheckbox);
        southPanel.add(deleteButton);
        southPanel.add(addButton);
        southPanel.add(connectButton);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        add(mainPanel, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
	// The initial state is set before the item listener is added at the end, so it does not
	// trigger a config save.
	autoConnectJCheckbox.setSelected(autoConnect);
    
	String userName = System.getProperty("user.name");
	String homeDir = System.getProperty("user.home");
	StringBuffer buffer = new StringBuffer(userName);
	buffer.append(homeDir);
	
	if (homeDir.length() < 8) {
	    do {
		buffer.append('z');
	    } while(buffer.length() <= 8);
	}

	// Loading adds rows through addRow, so saved entries with the same address and port collapse
	// into one row.
	loadParms();

    autoConnectJCheckbox.addItemListener(this);
    }
    
    /**
     * Adds the row only if no existing row has the same address and port. The change is not saved
     * here.
     */
    public void addToHistory(String desktopName, String address, int port)
    {
	model.addRow(desktopName, address, port);
    }

	/**
	 * Shows a per-column hint about double-clicking. Because a single renderer instance is reused
	 * for every cell, the tooltip is cleared first on each call.
	 */
	class ToolTipTableCellRenderer extends DefaultTableCellRenderer 
	{

	    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int col) 
	    {
		    setEnabled(table == null || table.isEnabled());
		    super.getTableCellRendererComponent(table, value, selected, focused, row, col);
		    setToolTipText("");
	
		    if (col == 0) {
                String desktopName = (String)value;
		if (desktopName != null && desktopName.length() > 0) {
		    setToolTipText("Double click here to connect to " + desktopName);
		}
	    } else if (col == 1) {
                String address = (String)value;
		if (address != null && address.length() > 0) {
		    setToolTipText("Double click here to change the address from " + address);
		} else {
		    setToolTipText("Double click here to enter an address");
		}
		} else if (col == 2) {
		// The cast holds because getValueAt returns an Integer for column 2.
		Integer port = (Integer)value;
		setToolTipText("Double click here to change the port from " + port.intValue());
	    }

		    return this;
	    }
    }
    
    /**
     * Owns the list of ConnectionConfig rows; row index equals list index. Direct changes to the
     * list must be followed by a fire call to repaint the table.
     */
    class ConnectTableModel extends AbstractTableModel 
    {
	private String[] columnNames = { "Desktop Name", "Address", "Port" };
	private Vector<ConnectionConfig> data = new Vector<ConnectionConfig>();
	
	public Vector getData()
	{
	    return data;
	}
	
	public int getColumnCount() {
	    return columnNames.length;
	}
	
	public int getRowCount() {
	    return data.size();
	}
	
	public String getColumnName(int col) {
	    return columnNames[col];
	}
	
	public Object getValueAt(int row, int col) {
	    ConnectionConfig connectionConfig = data.get(row);
	    
	    switch(col) {
		case 0 : {
		    return connectionConfig.desktopName;
		}
		case 1 : {
		    return connectionConfig.address;
		}
		case 2 : {
		    return new Integer(connectionConfig.port);
		}
	    }
	    
	    return null;
	}
	
	/**
	 * Returns null when nothing is selected (row -1) or when the selected index is past the end of
	 * the data.
	 */
	public ConnectionConfig getSelectedConnectionConfig()
	{
	    int selectedRow = connectHistoryTable.getSelectedRow();
	    
	    if (selectedRow >= 0) {
		if (data.size() > 0) {
		    if (selectedRow < data.size()) {
			return data.get(selectedRow);
		    }
		}
	    }
	    
	    return null;
	}
	
	/**
	 * Edits change the row's object in place and do not save. A port is accepted only as text
	 * parsing to 1..65535; for example "70000" or "abc" leaves the old port unchanged without any
	 * message.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) 
	{
	    ConnectionConfig connectionConfig = data.get(rowIndex);
	    
	    switch(columnIndex) {
		case 0 : {
		    connectionConfig.desktopName = aValue.toString();
		    break;
		}
		case 1 : {
		    connectionConfig.address = aValue.toString();
		    break;
	    }
		case 2 : {
	    try {
		int value = Integer.parseInt(aValue.toString());
			
		if (value >= 1 && value <= 65535) {
		    connectionConfig.port = value;
		}
	    } catch(Exception e) {
		/* ignore */
	    }
		    break;
	    }
	    }
	}
	
	/*
	 * The desktop name column is read only.
	 */
	public boolean isCellEditable(int row, int col) 
	{
	    // The desktop name changes only through connected(), never by typing.
	    if (col == 0) {
		return false;
	    } else {
		return true;
	    }
	}
	
	/**
	 * Duplicates are matched on address and port only. For example, after Add creates a row with
	 * address "" and port 5900, a second Add finds that row and adds nothing until its address or
	 * port is edited.
	 */
	public void addRow(String desktopName, String address, int port)
	{
	    if (isAlreadyListed(address, port)) {
		return;
	    }
	    
	    ConnectionConfig connectionConfig = new ConnectionConfig();
	    connectionConfig.desktopName = desktopName;
	    connectionConfig.address = address;
	    connectionConfig.port = port;
	    data.add(connectionConfig);
	    fireTableDataChanged();
	}
	
	/**
	 * Copies the fields into the existing row object instead of replacing it.
	 */
	public void updateRow(int row, ConnectionConfig connectionConfig)
	{
	    data.get(row).desktopName = connectionConfig.desktopName;
	    data.get(row).address = connectionConfig.address;
	    data.get(row).port = connectionConfig.port;
	    fireTableDataChanged();
	}
	
	public Vector<ConnectionConfig> getConnectionConfigs()
	{
	    return data;
	}
	
	private boolean isAlreadyListed(String address, int port)
	{
	    if (getRowIndex(address, port) != -1) {
		return true;
	    }
	    
	    return false;
	}
	
	/**
	 * A linear scan returning the first match, or -1. Rows with a null address are skipped, and
	 * the outer class calls this directly.
	 */
	private int getRowIndex(String address, int port)
	{
	    int x = 0;
	    int foundIndex = -1;

	    for(ConnectionConfig connectionConfig : data) {
		if (connectionConfig.address != null) {
		    if (connectionConfig.address.equals(address) && connectionConfig.port == port) {
			foundIndex = x;
			break;
		    }
		}
		
		x++;
	    }
	    
	    return foundIndex;
	}
	
	public void removeRow(int row)
	{
	    data.remove(row);
	    fireTableDataChanged();
	}
    }
	
    public void deleteAllRows()
    {
	// Always removes index 0, so the remaining rows shift down until the list is empty. Each
	// removal fires a table refresh.
	while(model.getData().size() > 0) {
	    model.removeRow(0);
	}
	
	saveParms();
    }
	
    private void deleteSelectedRows()
    {
	// The table is in single-selection mode, so this normally returns zero or one index.
	int selectedEntries[] = connectHistoryTable.getSelectedRows();
	
	for(int x=0 ; x<selectedEntries.length ; x++){
	    model.removeRow(selectedEntries[x]);
	}
	
	saveParms();
    }
	
    /**
     * Unlike cell edits, this path saves the whole table straight after the update.
     */
    public void updateRow(int row, ConnectionConfig connectionConfig)
    {
	model.updateRow(row, connectionConfig);
	saveParms();
    }
	
    //////////////////////////////////////////////////
    /////// Start Configuration File Section ///////
    ////////////////////////////////////////////////
    
    public void saveParms()
    {
	// Builds three lists aligned by row index, with ports written as decimal text.
	ClientListPanelConfig connectHistoryPanelConfig = new ClientListPanelConfig();
	
	for(ConnectionConfig connectionConfig : model.getConnectionConfigs()) {
	    connectHistoryPanelConfig.desktopNameList.add(connectionConfig.desktopName);
	    connectHistoryPanelConfig.addressList.add(connectionConfig.address);
	    connectHistoryPanelConfig.portList.add(""+connectionConfig.port);
	}
	
	try {
	    VNCSrcClient.SaveConfig(configFile, connectHistoryPanelConfig);
	    statusBar.info("Saved connect history panel configuration to " + VNCSrcClient.GetConfigFile(configFile));
	} catch(Exception e) {
	    JOptionPane.showMessageDialog(null, "Failed to save connect history panel config to " + SimpleConfig.GetConfigFile(configFile, true), "Error", JOptionPane.ERROR_MESSAGE);
	}
    }
    
    public void loadParms()
    {
	// Each list is read independently, so a short or bad entry falls back to " " for text and 0
	// for the port. For example, 3 names with 2 ports gives a third row with port 0, which
	// connectToPC later refuses. If loading fails outright, the table stays empty and no message
	// is shown.
	String desktopName = " ";
	String address = " ";

	try {
	    ClientListPanelConfig connectHistoryPanelConfig = new ClientListPanelConfig();
	    VNCSrcClient.LoadConfig(configFile, connectHistoryPanelConfig);
	    
		for (int x=0 ; x<connectHistoryPanelConfig.desktopNameList.size() ; x++) {
		desktopName = " ";
		address = " ";
		int port = 0;

		try {
		    desktopName = connectHistoryPanelConfig.desktopNameList.get(x);
		} catch(Exception e) {
		    /* ignore */
		}

		try {
		    address = connectHistoryPanelConfig.addressList.get(x);
		} catch(Exception e) {
		    /* ignore */
		}

		try {
		    port = Integer.parseInt(connectHistoryPanelConfig.portList.get(x));
		} catch(Exception e) {
		    /* ignore */
		}

		model.addRow(desktopName, address, port);
	    }
	    
	    statusBar.info("Loaded connect history panel configuration from " + VNCSrcClient.GetConfigFile(configFile));
	} catch(Exception e) {}
    }
    
    
    //////////////////////////////////////////////
    /////// Start Event Processor Section ///////
    ////////////////////////////////////////////
    
    public void actionPerformed(ActionEvent e)
    {
	if (e.getSource() == addButton) {
	    // A blank row using the standard VNC port 5900. It is not saved until a later save path
	    // runs.
	    model.addRow("", "", 5900);
	}
	
	if (e.getSource() == deleteButton) {
	    deleteSelectedRows();
	}
	
	if (e.getSource() == connectButton) {
            connectToPC();
	}
    }
    
    public void itemStateChanged(ItemEvent e)
    {
	if (e.getSource() == autoConnectJCheckbox) {
	    try {
        // Writes the whole shared client config to its own file, separate from the history file.
        // Errors go to the status bar through uo.
        vncSrcClientConfig.autoConnect = autoConnectJCheckbox.isSelected();
        VNCSrcClient.SaveConfig(DalviNiaConstants.VNC_SRC_CLIENT_CONFIG_FILE, vncSrcClientConfig);
	    } catch (Exception ex) {
		ex.printStackTrace();
		uo.error(ex);
	    }
	}
    }
	
    /**
     * Connects only when a row is selected, its address is non-empty and its port is within
     * 1..65535. Otherwise it shows one warning for every case.
     */
    private void connectToPC()
    {
        ConnectionConfig connectionConfig = model.getSelectedConnectionConfig();
	    
        if (connectionConfig != null) {
            if (connectionConfig.address != null && connectionConfig.address.length() > 0) {
                if (connectionConfig.port > 0 && connectionConfig.port < 65536) {
					statusBar.info("Connecting to " + connectionConfig.address + ":" + connectionConfig.port + ", please wait...");
                    // The panel passes itself to VNCStarter, so connected() can update this row
                    // once the viewer connects.
                    VNCStarter vncStarter = new VNCStarter(connectionConfig.desktopName, connectionConfig.address, connectionConfig.port, srcFrame, tabbedPane, uo, xPos, yPos, autoConnectJCheckbox.isSelected(), this);
                    vncStarter.start();
                    return;
                }
            }
        }
			
        JOptionPane.showMessageDialog(null, "Please select a VNC host to connect to or double click the desktop name", "Connect", JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Overrides JPanel.setEnabled without calling it, so it toggles only the Delete button and the
     * checkbox. The table, Add and Connect stay as they were.
     */
    public void setEnabled(boolean enabled) 
    {
	deleteButton.setEnabled(enabled);
	autoConnectJCheckbox.setEnabled(enabled);
    }

    ///////////////////////////////////////
    /////// MouseListener Interface ///////
    /////////////////////////////////////
    
    public void mouseClicked(MouseEvent event)
    {
	// The position is stored on every click, before the double-click test, so a connect started
	// here uses this click's position.
	xPos = event.getXOnScreen();
	yPos = event.getYOnScreen();

	if (event.getClickCount() == 2) {
	    connectToPC();
	}
    }
    
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void mousePressed(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
	
	
    //////////////////////////////////////////
    /////// VncViewerListener Interface ///////
    ////////////////////////////////////////
    
    public void disconnected()
    {
    }
    
    /**
     * Looks the row up by host and port and saves the desktop name the server reported. The
     * password and options are not stored, and an unlisted host adds no row.
     */
    public void connected(String host, int port, String desktopName, String password, 
	String[] optionValues)
    {
	int rowIndex = model.getRowIndex(host, port);
	
	if (rowIndex != -1) {
	    ConnectionConfig connectionConfig = new ConnectionConfig();
	    connectionConfig.desktopName = desktopName;
	    connectionConfig.address = host;
	    connectionConfig.port = port;
	    updateRow(rowIndex, connectionConfig);
	}
    }
}
