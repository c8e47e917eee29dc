package dalvinia.lib.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalvinia.lib.io.SimpleConfig;

/**
 * A general user interface for displaying configuration settings represented by a Java class
 * extending "SimpleConfig". All the user needs to do is to provide a SimpleConfig object using
 * "setConfig()" with appropriate public upper case string fields that define the string labels
 * for each field and optional attributes such as column width or min/max values. The GUI can then
 * be updated or read using the getConfig() and updateView() methods.
 *
 * For example, consider a config class with the following public fields:
 *
 * public static final String MYBOOLEAN_ATTRS = "label\ttooltip";
 * public boolean myBoolean;
 *
 * public static final String MYINT_ATTRS = "label\ttooltip\tmin\tmax";
 * public int myInt;
 *
 * Then the field values myBoolean and myInt will be automatically assigned GUI elements based on
 * their data type, using the label and tooltip definitions indicated respectively by
 * MYBOOLEAN_ATTRS and MYINT_ATTRS. The attribute string is tab delimited:
 *
 * label - name of the label that will be displayed next to the widget
 * tooltip - tooltip that appears when the mouse is hovering over the element
 * third entry - for text fields the width in # of displayed characters; for numeric fields the
 * minimum value (only used when at least four entries are given)
 * fourth entry - for numeric fields the maximum value
 *
 * Fields whose name ends with "File", "SaveFile", "Path", "List" or "Password" get a file
 * panel, directory panel, combo box or password field respectively.
 */
public class GenericConfigPanel extends RowPane implements ItemListener, KeyListener, ActionListener
{
    /**
     * Holds the configuration that was passed into setConfig(). The save() method is called on
     * this file when EnterKey is pressed.
     * 
     */
    private SimpleConfig config;

    /**
     * Any observers of this panel for edits that need to be acted upon.
     */
    private Vector<ChangeListener> changeListeners = new Vector<ChangeListener>();

    /**
     * Stores information for each field that is added to the GUI panel. The key is the field name
     * and the value is a data structure the stores information about the component (such as its
     * data type).
     */
    private Hashtable<String, FieldInfo> fieldInfoHashtable = new Hashtable<String, FieldInfo>();

    /**
     * Keeps users of "updateView()" synchronized so they know which component to update.
     */
    private Vector<JComponent> orderedWidgetList = new Vector<JComponent>();

    /**
     * All upper case fields that contain options like _ATTRS that can be used to identify more than
     * one feature of a component (like several tool tips) go here.
     */
    private Hashtable<String, String> upperCaseAttrHashtable = new Hashtable<String, String>();

    /**
     * Set to false so we can update the view without firing change events.
     */
    private boolean fireChangeEvents = true;

    public GenericConfigPanel()
    {
        super();
    }

    /**
     * Returns a label that contains the first entry (the label text) of the corresponding
     * attribute. If not found, a message text is returned that tells the user what to fix.
     * 
     * @param attr
     *            field name
     */
    private JLabel getLabel(String attr)
    {
        // Attribute keys are the field name upper-cased plus "_ATTRS", so field "myInt" reads
        // MYINT_ATTRS. A field named "myint" would read the same key.
        String labelKey = attr.toUpperCase() + "_ATTRS";
        if (upperCaseAttrHashtable.containsKey(labelKey))
        {
            String attributeStr = upperCaseAttrHashtable.get(labelKey);
            // The attribute string is trimmed and split on tabs. StringTokenizer skips empty
            // tokens, so an empty entry between two tabs does not count. "Port\t\t8" yields two
            // tokens, and "8" becomes the tool tip.
            StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");
            // An attribute that is empty or only whitespace gives zero tokens. The label then says
            // what to fix instead of the panel failing.
            if (strTok.countTokens() == 0)
                return new JLabel(attr.toUpperCase() + "_ATTRS"
                        + " does not define any label text");
            return new JLabel(strTok.nextToken());
        }
        // A missing attribute is not an error: the widget is still built, with an instruction as
        // its label.
        return new JLabel("Undefined label text. Please add " + labelKey + " to the config class");
    }

    /**
     * Returns the second entry (the tool tip) of the corresponding attribute. An empty String is
     * returned if it cannot be found.
     * 
     * @param attr
     *            field name
     */
    private String getToolTipText(String attr)
    {
        String labelKey = attr.toUpperCase() + "_ATTRS";
        if (upperCaseAttrHashtable.containsKey(labelKey))
        {
            String attributeStr = upperCaseAttrHashtable.get(labelKey);
            StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");
            // The tool tip is the second entry, so at least two non-empty tokens are needed.
            // Otherwise the tool tip is "".
            if (strTok.countTokens() > 1)
            {
                strTok.nextToken();
                return strTok.nextToken();
            }
        }
        return "";
    }

    /**
     * Searches the config for a user-defined column width in the _ATTRS attribute. If not found
     * then a default value is returned.
     * 
     * @param attr
     *            field name
     */
    private int getColumnWidth(String attr)
    {
        // Default width in characters, used when no width entry is given or it does not parse as
        // an int.
        int colWidth = 10;
        String labelKey = attr.toUpperCase() + "_ATTRS";
        if (upperCaseAttrHashtable.containsKey(labelKey))
        {
            String attributeStr = upperCaseAttrHashtable.get(labelKey);
            StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");
            // The width is the third entry. "Name\ttip" keeps 10 columns; "Name\ttip\t30" gives
            // 30.
            if (strTok.countTokens() > 2)
            {
                strTok.nextToken();
                strTok.nextToken();
                try
                {
                    colWidth = Integer.parseInt(strTok.nextToken());
                } catch (NumberFormatException e)
                {
                }
            }
        }
        return colWidth;
    }

    /**
     * Query the config about min and max values for long numerical field type. Returns a min=max=0
     * array if a valid range cannot be parsed.
     * 
     * @param attr
     *            field name
     */
    private long[] getMinMaxLongs(String attr)
    {
        long[] minMax =
        { 0, 0 };
        String labelKey = attr.toUpperCase() + "_ATTRS";
        if (upperCaseAttrHashtable.containsKey(labelKey))
        {
            String attributeStr = upperCaseAttrHashtable.get(labelKey);
            StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");
            // Both min and max are parsed before either is stored. If one fails, the array stays
            // {0, 0}. "Port\ttip\t1\t65535" gives {1, 65535}.
            if (strTok.countTokens() > 3)
            {
                strTok.nextToken();
                strTok.nextToken();
                try
                {
                    long min = Long.parseLong(strTok.nextToken());
                    long max = Long.parseLong(strTok.nextToken());
                    minMax[0] = min;
                    minMax[1] = max;
                } catch (NumberFormatException e)
                {
                }
            }
        }
        return minMax;
    }

    /**
     * Query the config about min and max values for double numerical field type.
     * 
     * @param attr
     *            field name
     */
    private double[] getMinMaxDouble(String attr)
    {
        double[] minMax =
        { 0, 0 };
        String labelKey = attr.toUpperCase() + "_ATTRS";
        if (upperCaseAttrHashtable.containsKey(labelKey))
        {
            String attributeStr = upperCaseAttrHashtable.get(labelKey);
            StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");
            // Same layout as the long range: entries three and four, and both must parse or the
            // result stays {0, 0}.
            if (strTok.countTokens() > 3)
            {
                strTok.nextToken();
                strTok.nextToken();
                try
                {
                    double min = Double.parseDouble(strTok.nextToken());
                    double max = Double.parseDouble(strTok.nextToken());
                    minMax[0] = min;
                    minMax[1] = max;
                } catch (NumberFormatException e)
                {
                }
            }
        }
        return minMax;
    }

    /**
     * Specify the configuration class that yields input from the user. The config is loaded, then
     * a widget is built for each public non upper case field, using the upper case fields
     * (such as MYFIELD_ATTRS) for labels, tool tips and other attributes.
     * 
     * @param config
     *            what configuration class to use
     */
    public void setConfig(final SimpleConfig config) throws IllegalAccessException, IOException
    {
        // The config is stored before loading so getConfig() and actionPerformed() use it. Load
        // failures are ignored, and the widgets then show whatever values the object already
        // holds.
        this.config = config;
        try
        {
            config.load(true);
        } catch (Exception e)
        {
        }
        // Everything from a previous setConfig() is cleared so a second call rebuilds the panel
        // instead of appending duplicate widgets and stale attributes.
        removeAll();
        fieldInfoHashtable.clear();
        upperCaseAttrHashtable.clear();
        orderedWidgetList.clear();

        // Obtain a list of all the public fields in the Java class
        Field[] fields = config.getClass().getFields();

        // First pass through collecting 'configuration tool options' specified in upper case.
        // This pass must finish before the widget pass, because labels, tool tips, ranges and list
        // options are all looked up in upperCaseAttrHashtable.
        for (Field field : fields)
        {
            String fieldName = field.getName();
            String upperCaseFieldName = fieldName.toUpperCase();

            // A field counts as an attribute only if its name is unchanged by upper-casing. Digits
            // and underscores do not change, so MYINT_ATTRS qualifies.
            if (upperCaseFieldName.equals(fieldName) == false)
                continue; // Ignore lower case fields
            // Null attribute values are not stored, so they behave like undefined attributes.
            // Non-String values are stored via toString().
            if (field.get(config) != null)
                upperCaseAttrHashtable.put(fieldName, field.get(config).toString());
        }

        // Second pass through collecting field data
        for (Field field : fields)
        {
            String fieldName = field.getName();
            String upperCaseFieldName = fieldName.toUpperCase();

            // These skip rules must stay identical to the ones in updateView(). Both walk
            // getFields() in the same order, and updateView() finds widgets purely by position in
            // orderedWidgetList.
            if (upperCaseFieldName.equals(fieldName))
                continue; // Ignore upper case fields
            if (fieldName.equals("configurationFileHeader"))
                continue; // Header field is ignored

            // Every field that gets past the skips either gets exactly one widget appended to
            // orderedWidgetList or ends with the IOException below. That keeps list positions
            // equal to field positions.
            FieldInfo fieldInfo = new FieldInfo();
            JLabel label = getLabel(fieldName);
            fieldInfo.label = label;
            // For primitives Class.getName() is the keyword, such as "int" or "boolean". For
            // strings it is "java.lang.String". getConfig() switches on this text.
            fieldInfo.type = field.getType().getName();

            if (field.getType().getName().equals("boolean"))
            {
                JRadioButton radioButton = new JRadioButton();
                orderedWidgetList.add(radioButton);
                // The listener is attached before the initial value is set. A true value therefore
                // fires itemStateChanged(), and change listeners are notified while the panel is
                // still being built.
                radioButton.addItemListener(this);
                fieldInfo.widget = radioButton;
                fieldInfoHashtable.put(fieldName, fieldInfo);
                radioButton.setSelected(field.getBoolean(config));
                add(label, radioButton);
            }

            else if (field.getType().getName().equals("byte"))
            {
                LongNumberField numField = new LongNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                // Numeric fields are only registered in fieldInfoHashtable further down, after
                // their range and tool tip are applied.
                numField.setNumber(field.getByte(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("short"))
            {
                LongNumberField numField = new LongNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getShort(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("char"))
            {
                LongNumberField numField = new LongNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getChar(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("int"))
            {
                LongNumberField numField = new LongNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getInt(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("long"))
            {
                LongNumberField numField = new LongNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getLong(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("float"))
            {
                DoubleNumberField numField = new DoubleNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getFloat(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("double"))
            {
                DoubleNumberField numField = new DoubleNumberField();
                orderedWidgetList.add(numField);
                numField.addKeyListener(this);
                numField.addActionListener(this);
                fieldInfo.widget = numField;
                numField.setNumber(field.getDouble(config));
                add(label, numField);
            }

            else if (field.getType().getName().equals("java.lang.String"))
            {
                // Fields that end with "File" are represented by a file selection panel. An open
                // dialog is used unless the name ends with "SaveFile".
                if (fieldName.endsWith("File"))
                {
                    FilePanel filePanel = new FilePanel();
                    orderedWidgetList.add(filePanel);
                    filePanel.addKeyListener(this);
                    filePanel.addActionListener(this);
                    // Open mode is the default. It is switched to save mode only for "SaveFile"
                    // names.
                    filePanel.setOpenDialog(true);
                    if (fieldName.endsWith("SaveFile"))
                        filePanel.setOpenDialog(false);
                    fieldInfo.widget = filePanel;
                    if (field.get(config) != null)
                        filePanel.setSelectedFile(field.get(config).toString());
                    add(label, filePanel);
                }

                // Fields that end with "Path" are represented by a panel that selects directories.
                else if (fieldName.endsWith("Path"))
                {
                    FilePanel filePanel = new FilePanel();
                    orderedWidgetList.add(filePanel);
                    filePanel.addKeyListener(this);
                    filePanel.addActionListener(this);
                    filePanel.setDirSelection();
                    filePanel.setOpenDialog(true);
                    fieldInfo.widget = filePanel;
                    if (field.get(config) != null)
                        filePanel.setSelectedFile(field.get(config).toString());
                    add(label, filePanel);
                }

                // Fields that end with "List" are represented by a combo box. Individual options
                // in the list are taken from the tab delimited upper case field of the same name.
                else if (fieldName.endsWith("List"))
                {
                    // List options come from the upper-cased field name without "_ATTRS". Field
                    // "modeList" reads MODELIST. The label and tool tip still come from
                    // MODELIST_ATTRS.
                    String key = fieldName.toUpperCase();

                    // Parse out the possible options of the list
                    String[] sList;
                    if (upperCaseAttrHashtable.containsKey(key))
                    {
                        String listString = upperCaseAttrHashtable.get(key);
                        // Unlike the attributes, the option string is not trimmed. Empty entries
                        // between tabs are dropped by StringTokenizer.
                        StringTokenizer strTok = new StringTokenizer(listString, "\t");
                        sList = new String[strTok.countTokens()];
                        int index = 0;
                        while (strTok.hasMoreElements())
                            sList[index++] = strTok.nextToken();
                    } else
                    {
                        // Placeholder options make the missing definition visible in the combo box
                        // instead of leaving it empty.
                        sList = new String[2];
                        sList[0] = "Add " + key + " to config class";
                        sList[1] = "UNDEFINED LIST OPTION 2";
                    }

                    // Create the combo box with custom list options
                    JComboBox listBox = new JComboBox(sList);
                    orderedWidgetList.add(listBox);
                    listBox.addItemListener(this);
                    fieldInfo.widget = listBox;
                    // The combo box is not editable. A stored value that is not one of the options
                    // leaves the first option selected.
                    if (field.get(config) != null)
                        listBox.setSelectedItem(field.get(config).toString());
                    add(label, listBox);
                }

                // Fields that end with "Password" are represented by a password field.
                else if (fieldName.endsWith("Password"))
                {
                    JPasswordField passwordField = new JPasswordField();
                    orderedWidgetList.add(passwordField);
                    passwordField.addKeyListener(this);
                    passwordField.addActionListener(this);
                    fieldInfo.widget = passwordField;
                    if (field.get(config) != null)
                        passwordField.setText(field.get(config).toString());
                    add(label, passwordField);
                }

                // Unspecified options are represented as a plain text field
                else
                {
                    JTextField textField = new JTextField();
                    orderedWidgetList.add(textField);
                    textField.addKeyListener(this);
                    textField.addActionListener(this);
                    fieldInfo.widget = textField;
                    if (field.get(config) != null)
                        textField.setText(field.get(config).toString());
                    add(label, textField);
                }
            }

            // An unsupported type aborts the whole build. Labels and widgets already added for
            // earlier fields stay in the panel.
            if (fieldInfo.widget == null)
                throw new IOException(fieldName + " field has unsupported type "
                        + field.getType().getName());

            // Set the width of text fields to what the user specifies
            if (fieldInfo.widget instanceof JTextField)
            {
                int colWidth = getColumnWidth(fieldName);
                ((JTextField) fieldInfo.widget).setColumns(colWidth);
            }

            // Set the min/max range for an integer input field
            if (fieldInfo.widget instanceof LongNumberField)
            {
                long[] minMax = getMinMaxLongs(fieldName);
                // A range is applied only when max is strictly greater than min. The {0, 0}
                // fallback and equal bounds such as "5\t5" leave the field unlimited.
                if (minMax[1] > minMax[0])
                {
                    ((LongNumberField) fieldInfo.widget).setMin(minMax[0]);
                    ((LongNumberField) fieldInfo.widget).setMax(minMax[1]);
                }
            }
            if (fieldInfo.widget instanceof DoubleNumberField)
            {
                double[] minMax = getMinMaxDouble(fieldName);
                if (minMax[1] > minMax[0])
                {
                    ((DoubleNumberField) fieldInfo.widget).setMin(minMax[0]);
                    ((DoubleNumberField) fieldInfo.widget).setMax(minMax[1]);
                }
            }

            // Explain the purpose of each field in the tool tip
            fieldInfo.widget.setToolTipText(getToolTipText(fieldName));

            // Boolean fields were already registered above; putting them again under the same key
            // just replaces the entry.
            fieldInfoHashtable.put(fieldName, fieldInfo);
        }

        // The panel is re-laid out once, after all rows are added.
        validate();
    }

    /**
     * Updates the view when inputing data from something other than the user interface. Assign the
     * attributes in the 'config' class, then run this method to connect the changes.
     * 
     * @param config
     *            configuration whose values are shown in the widgets
     */
    public void updateView(final SimpleConfig config) throws IllegalAccessException
    {
        // Position in orderedWidgetList. It advances once per non-skipped field, mirroring how
        // setConfig() appended the widgets.
        int componentIndex = 0;
        Field[] fields = config.getClass().getFields();

        // Prevent update events from causing ChangeListeners from being notified
        // of any events now. Do this in a finally block so that this flag is
        // always set to 'true' after this method runs.
        fireChangeEvents = false;

        try
        {
            // The config passed in must be of the same class used in setConfig(). Otherwise
            // positions and widget types no longer line up, and the type checks below throw.
            for (Field field : fields)
            {
                String fieldName = field.getName();
                String upperCaseFieldName = fieldName.toUpperCase();

                if (upperCaseFieldName.equals(fieldName))
                    continue; // Ignore upper case fields
                if (fieldName.equals("configurationFileHeader"))
                    continue; // Ignore header field name

                // Loop through all of the fields of the configuration class and set the values
                // of the appropriate widgets.
                if (field.getType().getName().equals("boolean"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof JRadioButton) == false)
                        throw new IllegalAccessException(
                                "Attempted to set boolean value on " + field);
                    ((JRadioButton) orderedWidgetList.get(componentIndex))
                            .setSelected(field.getBoolean(config));
                }

                if (field.getType().getName().equals("byte"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof LongNumberField) == false)
                        throw new IllegalAccessException("Attempted to set byte value on " + field);
                    ((LongNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getByte(config));
                }

                if (field.getType().getName().equals("short"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof LongNumberField) == false)
                        throw new IllegalAccessException("Attempted to set short value on " + field);
                    ((LongNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getShort(config));
                }

                if (field.getType().getName().equals("int"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof LongNumberField) == false)
                        throw new IllegalAccessException("Attempted to set int value on " + field);
                    ((LongNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getInt(config));
                }

                if (field.getType().getName().equals("long"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof LongNumberField) == false)
                        throw new IllegalAccessException("Attempted to set long value on " + field);
                    ((LongNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getLong(config));
                }

                if (field.getType().getName().equals("float"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof DoubleNumberField) == false)
                        throw new IllegalAccessException("Attempted to set float value on " + field);
                    ((DoubleNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getFloat(config));
                }

                if (field.getType().getName().equals("double"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    if ((component instanceof DoubleNumberField) == false)
                        throw new IllegalAccessException("Attempted to set float value on " + field);
                    ((DoubleNumberField) orderedWidgetList.get(componentIndex))
                            .setNumber(field.getDouble(config));
                }

                // A JPasswordField is a JTextField and is filled through setText(). A null String
                // value shows as empty text, as in the widget setConfig() builds.
                if (field.getType().getName().equals("java.lang.String"))
                {
                    Component component = orderedWidgetList.get(componentIndex);
                    String value = (field.get(config) == null) ? "" : field.get(config).toString();
                    if (component instanceof FilePanel)
                        ((FilePanel) orderedWidgetList.get(componentIndex))
                                .setSelectedFile(value);
                    else if (component instanceof JComboBox)
                        ((JComboBox) orderedWidgetList.get(componentIndex))
                                .setSelectedItem(value);
                    else if (component instanceof JTextField)
                        ((JTextField) orderedWidgetList.get(componentIndex))
                                .setText(value);
                    else
                        throw new IllegalAccessException("Attempted to set string value on "
                                + field);
                }
                // This advances for every non-skipped field whatever its type, because setConfig()
                // created exactly one widget per such field.
                componentIndex++;
            }
        }

        // Always end with this regardless of whether or not an exception was thrown
        finally
        {
            fireChangeEvents = true;

        }
    }

    /**
     * Returns the configuration file as updated by any user input.
     * 
     * @param config
     *            configuration file to update (pass by reference)
     */
    public SimpleConfig getConfig(final SimpleConfig config) throws IllegalAccessException
    {
        Field[] fields = config.getClass().getFields();
        for (Field field : fields)
        {
            String fieldName = field.getName();
            // Only fields that have a widget are written. Attribute fields and the header are left
            // untouched.
            if (fieldInfoHashtable.containsKey(fieldName))
            {
                // The cast matches the widget type chosen in setConfig() for this type name.
                FieldInfo fi = fieldInfoHashtable.get(fieldName);
                // Narrowing casts wrap when no range is set. A byte field holding 300 stores 44
                // (300 - 256).
                if (fi.type.equals("boolean"))
                    field.setBoolean(config, ((JRadioButton) fi.widget).isSelected());
                else if (fi.type.equals("byte"))
                    field.setByte(config, (byte)((LongNumberField) fi.widget).getNumber());
                else if (fi.type.equals("short"))
                    field.setShort(config, (short)((LongNumberField) fi.widget).getNumber());
                else if (fi.type.equals("int"))
                    field.setInt(config, (int)((LongNumberField) fi.widget).getNumber());
                else if (fi.type.equals("long"))
                    field.setLong(config, ((LongNumberField) fi.widget).getNumber());
                else if (fi.type.equals("float"))
                    field.setFloat(config, (float)((DoubleNumberField) fi.widget).getNumber());
                else if (fi.type.equals("double"))
                    field.setDouble(config, ((DoubleNumberField) fi.widget).getNumber());
                else if (fi.type.equals("java.lang.String"))
                {
                    // JPasswordField is tested before JTextField because it is also a JTextField.
                    // The password is read from its char array.
                    if (fi.widget instanceof FilePanel)
                        field.set(config, ((FilePanel) fi.widget).getSelectedFile());
                    else if (fi.widget instanceof JComboBox)
                        field.set(config, ((JComboBox) fi.widget).getSelectedItem().toString());
                    else if (fi.widget instanceof JPasswordField)
                        field.set(config, new String(((JPasswordField) fi.widget).getPassword()));
                    else if (fi.widget instanceof JTextField)
                        field.set(config, ((JTextField) fi.widget).getText());
                    else
                        throw new IllegalAccessException("Unsupported widget: " + fi.widget);
                }
            }
        }
        // The same object that was passed in is updated in place and returned.
        return config;
    }

    /**
     * Returns the configuration file as updated by any user input.
     */
    public SimpleConfig getConfig() throws IllegalAccessException
    {
        // This uses the config from setConfig(). Before that call, config is null.
        return getConfig(config);
    }

    /**
     * Propagates a change event anytime an item changes, such as a new selection in a combo box or
     * radio button.
     * 
     * @param event
     *            a change event is propagated
     */
    public void itemStateChanged(ItemEvent event)
    {
        fireChangeEvent(event.getSource());
    }

    /**
     * What action events the observer is interested in.
     */
    private Vector<ActionListener> actionEventListeners = new Vector<ActionListener>();

    /**
     * Add the calling class as an action listener.
     */
    public void addActionListener(ActionListener actionListener)
    {
        actionEventListeners.add(actionListener);
    }

    /**
     * Remove the calling class from the action list.
     */
    public void removeActionListener(ActionListener actionListener)
    {
        actionEventListeners.remove(actionListener);
    }

    /**
     * Remove all references to action listeners.
     */
    public void removeAllActionListeners()
    {
        actionEventListeners.removeAllElements();
    }

    /**
     * If EnterKey is pressed then we should save the config.
     */
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Widget values are copied into the config first, so isValid() and save() see what the
            // user typed.
            getConfig(config);
        } catch (IllegalAccessException e)
        {
        }
        // An invalid config stops here. Listeners are not notified and nothing is saved.
        if (config.isValid() == false)
            return;
        // Each listener gets a fresh event with this panel as source and the command
        // "EnterPressed". Listeners run before the config is saved.
        for (ActionListener actionListener : actionEventListeners)
        {
            ActionEvent e = new ActionEvent(this, 0, "EnterPressed");
            actionListener.actionPerformed(e);
        }
        try
        {
            // Listeners have already been told Enter was pressed. A save failure is shown to the
            // user.
            config.save();
        } catch (Exception e)
        {
            Dialogs.showErrorDialog(null, "Error", "Unable to save the settings: " + e.getMessage());
        }
    }

    public void setVisible(boolean aFlag)
    {
        // Listeners are notified on every show and hide, before visibility changes, unless
        // updateView() has change events switched off.
        fireChangeEvent(new ChangeEvent(this));
        super.setVisible(aFlag);
    }

    /**
     * Key presses are ignored; changes are propagated on key release.
     * 
     * @param event
     *            the key event
     */
    public void keyPressed(KeyEvent event)
    {
    }

    /**
     * Propagates a change event anytime a key is released.
     * 
     * @param event
     *            a change event is propagated
     */
    public void keyReleased(KeyEvent event)
    {
        // Every key release counts as a change, including keys that do not edit the text.
        fireChangeEvent(event.getSource());
    }

    /**
     * Typed keys are ignored; changes are propagated on key release.
     * 
     * @param event
     *            the key event
     */
    public void keyTyped(KeyEvent event)
    {
    }    

    /**
     * If an event occurs and 'fireChangeEvents' is set to true, then we need to notify all the
     * observers of a change using 'stateChanged()' method.
     */
    private void fireChangeEvent(Object source)
    {
        // This is false only while updateView() runs, so programmatic updates do not look like
        // user edits.
        if (fireChangeEvents == true)
        {
            ChangeEvent changeEvent = new ChangeEvent(source);
            for (ChangeListener changeListener : changeListeners)
                changeListener.stateChanged(changeEvent);
        }
    }

    /**
     * Update any observers who care about when a change occurs in the user interface.
     * 
     * @param changeListener
     *            object that implements ChangeListener interface
     */
    public void addChangeListener(ChangeListener changeListener)
    {
        changeListeners.add(changeListener);
    }

    /**
     * Remove the change listener so we don't propagate changes to that object.
     * 
     * @param changeListener
     *            object that implements ChangeListener interface
     */
    public void removeChangeListener(ChangeListener changeListener)
    {
        changeListeners.remove(changeListener);
    }

    /**
     * Remove all references to change listeners.
     */
    public void removeAllChangeListeners()
    {
        changeListeners.removeAllElements();
    }

    /**
     * Each field in the configuration panel has a data structure that can be used to encode
     * information about the field.
     */
    public class FieldInfo
    {
        /**
         * The label is kept so enableField() can enable or disable it together with its widget.
         */
        public JLabel label;

        /**
         * This holds the Class.getName() text of the field type, for example "int" or
         * "java.lang.String".
         */
        public String type;

        public JComponent widget;
    }

    /**
     * Enable an element in the Swing component. The widget at widgetIndex and the label of the
     * field that uses it are enabled or disabled.
     * 
     * @param widgetIndex
     *            the widget to enable or disable (important, counts all widgets in order they were
     *            defined in the config file starting at index 0.
     * @param enabled
     *            'true' turns on the widget and 'false' turns it off.
     */
    public void enableField(int widgetIndex, boolean enabled)
    {
        // The index follows field declaration order as returned by getFields(), starting at 0. An
        // index past the last widget makes Vector.get() throw.
        JComponent widget = orderedWidgetList.get(widgetIndex);

        // The label is found by scanning all entries for the same widget object, since
        // fieldInfoHashtable is keyed by field name.
        Enumeration keys = fieldInfoHashtable.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement().toString();
            FieldInfo fi = fieldInfoHashtable.get(key);
            // This is a reference comparison, so only the FieldInfo holding this exact widget
            // matches.
            if (fi.widget == widget)
                fi.label.setEnabled(enabled);
        }
        widget.setEnabled(enabled);
        validate();
    }

    /**
     * Set the background color of an element in the Swing component. The color of the widget at
     * widgetIndex is changed.
     * 
     * @param widgetIndex
     *            the widget to change (important, counts all widgets in order they were
     *            defined in the config file starting at index 0).
     * @param color
     *            the new color applied to the widget.
     */
    public void setFieldBackgroundColor(int widgetIndex, Color color)
    {
        // Same indexing as enableField(): field declaration order, starting at 0.
        JComponent widget = orderedWidgetList.get(widgetIndex);

        Enumeration keys = fieldInfoHashtable.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement().toString();
            FieldInfo fi = fieldInfoHashtable.get(key);
            // Only a widget registered in fieldInfoHashtable is coloured. An index whose widget is
            // not found there changes nothing.
            if (fi.widget == widget)
            {
            	// A JPasswordField is also a JTextField, so this first test handles password
            	// fields.
            	if (fi.widget instanceof JTextField) 
            		((JTextField)fi.widget).setBackground(color);
            	
            	else if (fi.widget instanceof JPasswordField)
            		((JTextField)fi.widget).setBackground(color);
            	
            	else if (fi.widget instanceof FilePanel)
            		((FilePanel)fi.widget).setBackground(color);
            	
            	else if (fi.widget instanceof JComboBox)
            		((JComboBox)fi.widget).setBackground(color);
            	
            	else if (fi.widget instanceof DoubleNumberField)
            		((DoubleNumberField)fi.widget).setBackground(color);
            	
            	else if (fi.widget instanceof JRadioButton)
            		((JRadioButton)fi.widget).setBackground(color);
            }
        }
        validate();
    }
}
