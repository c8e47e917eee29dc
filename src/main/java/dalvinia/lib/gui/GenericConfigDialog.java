package dalvinia.lib.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalvinia.lib.io.SimpleConfig;

/**
 * Generic dialog for editing a SimpleConfig.
 * 
 * The public fields of the config class are read using reflection and a widget is generated for each one, chosen by the
 * field type and name: boolean fields become radio buttons, byte, short, int and long fields long number fields, float
 * and double fields double number fields, and String fields ending in File, Path, List or Password become file panels,
 * combo boxes or password fields. Other String fields become text fields.
 * 
 * Upper case fields hold attributes. XXX_ATTRS holds the tab separated label text and tool tip text for field xxx,
 * optionally followed by a text column width or numeric min and max values. XXXLIST holds the tab separated options of
 * field xxxList.
 */
@SuppressWarnings("unchecked")
public class GenericConfigDialog extends GenericOKCancelDialog implements ItemListener, ActionListener, KeyListener {
	private UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
	public JComboBox lookAndFeelComboBox;
	private LookAndFeelConfig lookAndFeelConfig;
	public JLabel lookAndFeelLabel = new JLabel("Look and feel");

	private RowPane centrePanel;

	// cached by setConfig
	private SimpleConfig config;

	private Vector<ChangeListener> changeListeners;

	/**
	 * cached fields are used for reverse reference and eventually updating the config class
	 */
	private Hashtable<String, FieldInfo> fieldInfoHashtable;

	private Vector<JComponent> orderedWidgetList;

	// keys are the upper case field names, values their attribute strings
	// eg MAINUSERID_ATTRS
	private Hashtable<String, String> upperCaseAttrHashtable;

	private boolean fireChangeEvents = true;
	private Frame frame;

	private boolean changeLookAndFeel = false;

	// Generate the dialog and setup some defaults
	/**
	 * simple constructor based on JDialog.
	 * 
	 * @param frame
	 * @param title
	 * @param modal
	 */
	public GenericConfigDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		this.frame = frame;

		centrePanel = new RowPane();
		getContentPane().add(centrePanel, BorderLayout.NORTH);

		changeListeners = new Vector<ChangeListener>();

		fieldInfoHashtable = new Hashtable<String, FieldInfo>();
		orderedWidgetList = new Vector<JComponent>();
		upperCaseAttrHashtable = new Hashtable<String, String>();
		lookAndFeelConfig = new LookAndFeelConfig();

		try {
			lookAndFeelConfig.load(LookAndFeelDialog.LookAndFeelConfigFile);
		} catch (Exception e) {
			// Expect a file not found exception if this is the first time we are running
			// the app.
		}

		// Remove the OK panel old listener
		// But leave it attached to CANCEL button
		okPanel.removeAllActionListeners();
		// Both buttons now report to actionPerformed here. It uses okPanel.isOkSelected to decide
		// whether validation is needed before hiding.
		okPanel.addActionListener(this);
	}

	public GenericConfigDialog(Frame frame, String title) {
		this(frame, title, true);
	}

	public GenericConfigDialog(Frame frame) {
		this(frame, "", true);
	}

	public GenericConfigDialog() {
		this(null, "", true);
	}

	// The label text is the first tab separated token of the XXX_ATTRS field
	private JLabel getLabel(String attr) {
		String labelKey = (attr.toUpperCase()) + "_ATTRS";

		if (upperCaseAttrHashtable.containsKey(labelKey)) {
			String attributeStr = upperCaseAttrHashtable.get(labelKey);

			// StringTokenizer treats a run of tabs as one separator. An empty column therefore
			// cannot be left blank; it shifts the later columns left.
			StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");

			// Get label text
			if (strTok.countTokens() == 0) {
				return new JLabel((attr.toUpperCase()) + "_ATTRS does not define any label text");
			}

			return new JLabel(strTok.nextToken());
		} else {
			return new JLabel("Undefined label text. Please add " + labelKey + " to the config class");
		}
	}

	private String getToolTipText(String attr) {
		String labelKey = (attr.toUpperCase()) + "_ATTRS";

		if (upperCaseAttrHashtable.containsKey(labelKey)) {
			String attributeStr = upperCaseAttrHashtable.get(labelKey);
			StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");

			// Get tool tip text
			if (strTok.countTokens() > 1) {
				String label = strTok.nextToken();
				return strTok.nextToken();
			} else {
				return "";
			}
		}

		return "";
	}

	/**
	 * Falls back to 10 columns when no width is given or it does not parse as an int.
	 */
	private int getColumnWidth(String attr) {
		int colWidth = 10;

		String labelKey = (attr.toUpperCase()) + "_ATTRS";

		if (upperCaseAttrHashtable.containsKey(labelKey)) {
			String attributeStr = upperCaseAttrHashtable.get(labelKey);
			StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");

			// Get width
			if (strTok.countTokens() > 2) {
				String label = strTok.nextToken();
				String toolTipText = strTok.nextToken();

				String widthStr = strTok.nextToken();

				try {
					colWidth = Integer.parseInt(widthStr);
				} catch (NumberFormatException e) {
					// If there is no width then pay no attention.
					// The default value will be used.
				}
			}
		}

		return colWidth;
	}

	/**
	 * Returns {min, max}, or {0, 0} when no valid limits are defined; callers treat max <= min as
	 * no limits.
	 */
	private long[] getMinMaxLongs(String attr) {
		long minMax[] = new long[2];

		String labelKey = (attr.toUpperCase()) + "_ATTRS";

		if (upperCaseAttrHashtable.containsKey(labelKey)) {
			String attributeStr = upperCaseAttrHashtable.get(labelKey);
			StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");

			// Get min and max
			if (strTok.countTokens() > 3) {
				String label = strTok.nextToken();
				String toolTipText = strTok.nextToken();

				try {
					long min = Long.parseLong(strTok.nextToken());
					long max = Long.parseLong(strTok.nextToken());

					minMax[0] = min;
					minMax[1] = max;
				} catch (NumberFormatException e) {
					// If there is no valid min and max then pay no attention.
					// No limits will be set.
				}
			}
		}

		return minMax;
	}

	/**
	 * Same rule as getMinMaxLongs, for float and double fields.
	 */
	private double[] getMinMaxDouble(String attr) {
		double minMax[] = new double[] { 0.0, 0.0 };

		String labelKey = (attr.toUpperCase()) + "_ATTRS";

		if (upperCaseAttrHashtable.containsKey(labelKey)) {
			String attributeStr = upperCaseAttrHashtable.get(labelKey);
			StringTokenizer strTok = new StringTokenizer(attributeStr.trim(), "\t");

			// Get min and max
			if (strTok.countTokens() > 3) {
				String label = strTok.nextToken();
				String toolTipText = strTok.nextToken();

				try {
					double min = Double.parseDouble(strTok.nextToken());
					double max = Double.parseDouble(strTok.nextToken());

					minMax[0] = min;
					minMax[1] = max;
				} catch (NumberFormatException e) {
					// If there is no valid min and max then pay no attention.
					// No limits will be set.
				}
			}
		}

		return minMax;
	}

	/**
	 * This is where the work is done. Each field is investigated and a widget generated.
	 * 
	 * @param config
	 * @throws IllegalAccessException
	 * @throws IOException
	 */
	public void setConfig(SimpleConfig config) throws IllegalAccessException, IOException {
		this.config = config;

		// setConfig may be called again. Clearing the panel and all three tables together keeps
		// widgets, field lookups and attributes from a previous config out of the new one.
		centrePanel.removeAll();

		fieldInfoHashtable.clear();
		upperCaseAttrHashtable.clear();
		orderedWidgetList.clear();

		// Use reflection to inspect the structure
		// Instantiating the dialog based on the structure contents
		Field[] fields = config.getClass().getFields();

		// By convention, we will use strings to define the possible option values for a widget
		// These generally describe option names, with a short and long text in one.
		// We will use them to generate the labels and tooltips as well.
		// Deal with field naming conventions
		// Cache the defined values for use with subsequent fields
		for (Field field : fields) {
			String fieldName = field.getName();
			String upperCaseFieldName = fieldName.toUpperCase();
			// Any field whose name has no lower case letters, such as URL, is treated as an
			// attribute and gets no widget. Attributes holding null are not stored, so their field
			// falls back to the undefined label text.
			if (upperCaseFieldName.equals(fieldName)) {
				// We have an upper case attribute or default value

				if (field.get(config) == null) {
					continue;
				}

				upperCaseAttrHashtable.put(fieldName, field.get(config).toString());
			}
		}
		// Now populate the components using the config object values and upper case
		// variables
		for (Field field : fields) {
			String fieldName = field.getName();

			String upperCaseFieldName = fieldName.toUpperCase();

			if (upperCaseFieldName.equals(fieldName)) {
				continue;
			}

			// This field never enters fieldInfoHashtable, so it is neither shown nor written back
			// by getConfig.
			if (fieldName.equals("configurationFileHeader")) {
				continue;
			}
			FieldInfo fieldInfo = new FieldInfo();

			JLabel label = getLabel(fieldName);
			fieldInfo.label = label;
			fieldInfo.type = field.getType().getName();

			if (field.getType().getName().equals("boolean")) {
				JRadioButton radioButton = new JRadioButton();
				orderedWidgetList.add(radioButton);
				radioButton.addItemListener(this);

				fieldInfo.widget = radioButton;

				fieldInfoHashtable.put(fieldName, fieldInfo);

				// Set the field only after we have cached
				radioButton.setSelected(field.getBoolean(config));
				centrePanel.add(label, radioButton);
			} else if (field.getType().getName().equals("byte")) {
				LongNumberField numField = new LongNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getByte(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("short")) {
				LongNumberField numField = new LongNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getShort(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("char")) {
				LongNumberField numField = new LongNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getChar(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("int")) {
				LongNumberField numField = new LongNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getInt(config));
				centrePanel.add(label, numField);

			} else if (field.getType().getName().equals("long")) {
				LongNumberField numField = new LongNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getLong(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("float")) {
				DoubleNumberField numField = new DoubleNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getFloat(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("double")) {
				DoubleNumberField numField = new DoubleNumberField();
				orderedWidgetList.add(numField);
				numField.addKeyListener(this);

				fieldInfo.widget = numField;
				numField.setNumber(field.getDouble(config));
				centrePanel.add(label, numField);
			} else if (field.getType().getName().equals("java.lang.String")) {
				// Suffixes are tested in this order. A name ending in SaveFile becomes a file
				// panel in save mode, and a name like PasswordFile becomes a file panel, not a
				// password field.
				if (fieldName.endsWith("File")) {
					FilePanel filePanel = new FilePanel();
					orderedWidgetList.add(filePanel);
					filePanel.addKeyListener(this);
					filePanel.setOpenDialog(true);

					if (fieldName.endsWith("SaveFile")) {
						filePanel.setOpenDialog(false);
					}

					fieldInfo.widget = filePanel;

					if (field.get(config) != null) {
						filePanel.setSelectedFile(field.get(config).toString());
					}

					centrePanel.add(label, filePanel);

				} else if (fieldName.endsWith("Path")) {
					FilePanel filePanel = new FilePanel();
					orderedWidgetList.add(filePanel);
					filePanel.addKeyListener(this);
					filePanel.setDirSelection();
					filePanel.setOpenDialog(true);

					fieldInfo.widget = filePanel;

					if (field.get(config) != null) {
						filePanel.setSelectedFile(field.get(config).toString());
					}

					centrePanel.add(label, filePanel);

				} else if (fieldName.endsWith("List")) {
					// add a label, [popup]
					// with elements taken from the tab separated upper case field of the same name
					String key = fieldName.toUpperCase();
					String[] sList;
					// The option key is the field name in upper case. For example, field
					// colourList takes its options from COLOURLIST.
					if (upperCaseAttrHashtable.containsKey(key)) {
						String listString = upperCaseAttrHashtable.get(key);
						StringTokenizer strTok = new StringTokenizer(listString, "\t");

						sList = new String[strTok.countTokens()];
						int index = 0;
						while (strTok.hasMoreElements()) {
							sList[index] = strTok.nextToken();
							index++;
						}
					} else {
						sList = new String[2];
						sList[0] = "Add " + key + " to config class";
						sList[1] = "UNDEFINED LIST OPTION 2";
					}

					JComboBox listBox = new JComboBox(sList);
					orderedWidgetList.add(listBox);
					listBox.addItemListener(this);

					fieldInfo.widget = listBox;

					// A value that is not among the options leaves the first option selected,
					// since the combo box is not editable.
					if (field.get(config) != null) {
						listBox.setSelectedItem(field.get(config).toString());
					}

					centrePanel.add(label, listBox);

				} else if (fieldName.endsWith("Password")) {
					JPasswordField passwordField = new JPasswordField();
					orderedWidgetList.add(passwordField);
					passwordField.addKeyListener(this);

					fieldInfo.widget = passwordField;

					if (field.get(config) != null) {
						passwordField.setText(field.get(config).toString());
					}

					centrePanel.add(label, passwordField);

				} else {
					JTextField textField = new JTextField();
					orderedWidgetList.add(textField);
					textField.addKeyListener(this);

					fieldInfo.widget = textField;

					if (field.get(config) != null) {
						textField.setText(field.get(config).toString());
					}

					centrePanel.add(label, textField);
				}
			}

			// A field of any other type, such as an array or an object type other than String,
			// aborts setConfig. The panel is left partly rebuilt.
			if (fieldInfo.widget == null) {
				// Throw an exception for unhandled data type
				throw new IOException(fieldName + " field has unsupported type " + field.getType().getName());
			}

			// Text field size
			if (fieldInfo.widget instanceof JTextField) {
				int colWidth = getColumnWidth(fieldName);
				((JTextField) fieldInfo.widget).setColumns(colWidth);
			}

			// setMin/max
			if (fieldInfo.widget instanceof LongNumberField) {
				long minMax[] = getMinMaxLongs(fieldName);
				// Both values stay 0 when the attribute has fewer than four tokens or an
				// unparsable number, so no limits are set. A min equal to max also sets none.
				// Example: "Port\tServer port\t1\t65535" limits the field to 1..65535.
				if (minMax[1] > minMax[0]) {
					((LongNumberField) fieldInfo.widget).setMin(minMax[0]);
					((LongNumberField) fieldInfo.widget).setMax(minMax[1]);
				}
			}

			if (fieldInfo.widget instanceof DoubleNumberField) {
				double minMax[] = getMinMaxDouble(fieldName);
				if (minMax[1] > minMax[0]) {
					((DoubleNumberField) fieldInfo.widget).setMin(minMax[0]);
					((DoubleNumberField) fieldInfo.widget).setMax(minMax[1]);
				}
			}

			// Add tooltips etc
			fieldInfo.widget.setToolTipText(getToolTipText(fieldName));
			fieldInfoHashtable.put(fieldName, fieldInfo);
		}

		// The selector is added after all field widgets and is not put in orderedWidgetList, so
		// the widget indices used by enableField are unaffected.
		if (changeLookAndFeel) {
			initLookAndFeel();
		}

		pack();

		if (frame != null) {
			UI.CenterInParent(frame, this);
		} else {
			UI.CenterOnScreen(this);
		}
	}

	/**
	 * This will set the widget values with values from the config argument. Maybe you just want to use a *temporary* or different instance of the
	 * config POJO class and not save it to file.
	 * 
	 * @param config
	 * @throws IllegalAccessException
	 */
	public void updateView(SimpleConfig config) throws IllegalAccessException {

		// Use reflection to inspect the structure
		Field[] fields = config.getClass().getFields();

		// Setting widget values here would otherwise raise item and key driven change events to
		// the listeners. The finally block turns firing back on even when a type check throws.
		fireChangeEvents = false;
		try {

			// Deal with field naming conventions
			int componentIndex = 0;

			// Widgets are matched to fields by position, not by name. This loop must skip exactly
			// the fields that setConfig skipped, and componentIndex must advance once per
			// remaining field. Otherwise every later widget gets the wrong value or trips the type
			// check below.
			for (Field field : fields) {
				String fieldName = field.getName();

				String upperCaseFieldName = fieldName.toUpperCase();

				if (upperCaseFieldName.equals(fieldName)) {
					continue;
				}

				if (fieldName.equals("configurationFileHeader")) {
					continue;
				}

				if (field.getType().getName().equals("boolean")) {
					// Each type check guards against a config whose field layout differs from the
					// one the widgets were built from.
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof JRadioButton)) {
						throw new IllegalAccessException("Attempted to set boolean value on " + field);
					}
					JRadioButton radioButton = (JRadioButton) orderedWidgetList.get(componentIndex);
					radioButton.setSelected(field.getBoolean(config));
				}

				if (field.getType().getName().equals("byte")) {
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof LongNumberField)) {
						throw new IllegalAccessException("Attempted to set byte value on " + field);
					}

					LongNumberField numField = (LongNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getByte(config));
				}

				if (field.getType().getName().equals("short")) {
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof LongNumberField)) {
						throw new IllegalAccessException("Attempted to set short value on " + field);
					}

					LongNumberField numField = (LongNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getShort(config));
				}

				if (field.getType().getName().equals("int")) {

					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof LongNumberField)) {
						throw new IllegalAccessException("Attempted to set int value on " + field);
					}

					LongNumberField numField = (LongNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getInt(config));
				}

				if (field.getType().getName().equals("long")) {
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof LongNumberField)) {
						throw new IllegalAccessException("Attempted to set long value on " + field);
					}

					LongNumberField numField = (LongNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getLong(config));
				}

				if (field.getType().getName().equals("float")) {
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof DoubleNumberField)) {
						throw new IllegalAccessException("Attempted to set float value on " + field);
					}

					DoubleNumberField numField = (DoubleNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getFloat(config));
				}

				if (field.getType().getName().equals("double")) {
					Component component = orderedWidgetList.get(componentIndex);
					if (!(component instanceof DoubleNumberField)) {
						throw new IllegalAccessException("Attempted to set float value on " + field);
					}

					DoubleNumberField numField = (DoubleNumberField) orderedWidgetList.get(componentIndex);
					numField.setNumber(field.getDouble(config));
				}

				if (field.getType().getName().equals("java.lang.String")) {
					Component component = orderedWidgetList.get(componentIndex);
					// A null String value shows as empty text, as in the widget setConfig builds.
					String value = (field.get(config) == null) ? "" : field.get(config).toString();

					if (component instanceof FilePanel) {
						FilePanel filePanel = (FilePanel) orderedWidgetList.get(componentIndex);
						filePanel.setSelectedFile(value);
					} else if (component instanceof JComboBox) {
						JComboBox listBox = (JComboBox) orderedWidgetList.get(componentIndex);
						listBox.setSelectedItem(value);
					} else if (component instanceof JTextField) {
						JTextField textField = (JTextField) orderedWidgetList.get(componentIndex);
						textField.setText(value);
					} else {
						throw new IllegalAccessException("Attempted to set string value on " + field);
					}
				}

				componentIndex++;
			}
		} finally {
			fireChangeEvents = true;
		}
	}

	/**
	 * transfer fields from user entry widgets to an instance of the specified config class
	 * 
	 * @param config
	 * @throws IllegalAccessException
	 */
	public SimpleConfig getConfig(SimpleConfig config) throws IllegalAccessException {
		// The same config object is filled in and returned, so the caller's instance is changed in
		// place.
		Field[] fields = config.getClass().getFields();

		for (Field field : fields) {
			String fieldName = field.getName();

			// Only fields that got a widget are in the table. Attribute fields and
			// configurationFileHeader keep their current values in config.
			if (fieldInfoHashtable.containsKey(fieldName)) {
				FieldInfo fi = fieldInfoHashtable.get(fieldName);

				if (fi.type.equals("boolean")) {
					field.setBoolean(config, ((JRadioButton) fi.widget).isSelected());
				} else if (fi.type.equals("byte")) {
					// Narrowing casts keep only the low bits. For example, 300 entered for a byte
					// field becomes 44, and 40000 for a short becomes -25536, unless the min and
					// max attributes keep the entry in range.
					field.setByte(config, (byte) ((LongNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("short")) {
					field.setShort(config, (short) ((LongNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("int")) {
					field.setInt(config, (int) ((LongNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("long")) {
					field.setLong(config, ((LongNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("float")) {
					field.setFloat(config, (float) ((DoubleNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("double")) {
					field.setDouble(config, ((DoubleNumberField) fi.widget).getNumber());
				} else if (fi.type.equals("java.lang.String")) {
					if (fi.widget instanceof FilePanel) {
						field.set(config, ((FilePanel) fi.widget).getSelectedFile());
					} else if (fi.widget instanceof JComboBox) {
						field.set(config, ((JComboBox) fi.widget).getSelectedItem().toString());
					} else if (fi.widget instanceof JPasswordField) {
						field.set(config, new String(((JPasswordField) fi.widget).getPassword()));
					} else if (fi.widget instanceof JTextField) {
						field.set(config, ((JTextField) fi.widget).getText());
					} else {
						throw new IllegalAccessException("Unsupported widget: " + fi.widget);
					}
				}
			}
		}

		return config;
	}

	/**
	 * transfer fields from user entry widgets to the default instance of the config class.
	 * 
	 * @throws IllegalAccessException
	 */
	public SimpleConfig getConfig() throws IllegalAccessException {
		// This uses the instance cached by setConfig, so setConfig must have been called first.
		return getConfig(config);
	}

	// --------------------------------------------------------------------------------------------------
	// ActionListener
	// --------------------------------------------------------------------------------------------------

	public void itemStateChanged(ItemEvent e) {
		fireChangeEvent(e.getSource());
	}

	public void actionPerformed(ActionEvent e) {
		// A look and feel choice is applied and saved at once. It does not touch the config or
		// close the dialog.
		if (e.getSource() == lookAndFeelComboBox) {
			int selectedIndex = lookAndFeelComboBox.getSelectedIndex();
			setLookAndFeel(selectedIndex);

			lookAndFeelConfig.lookAndFeelIndex = selectedIndex;
			try {
				lookAndFeelConfig.save(LookAndFeelDialog.LookAndFeelConfigFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				// Widget values are written into config on OK only, and the dialog stays open until
				// config.isValid() accepts them. Cancel leaves config as it was.
				if (okPanel.isOkSelected()) {
					getConfig(config);
				}
			} catch (IllegalAccessException ex) {
			}

			if (okPanel.isOkSelected()) {
				if (config.isValid()) {
					setVisible(false);
				}
			} else {
				setVisible(false);
			}
		}

		// Listeners hear about every button press, including presses where validation kept the
		// dialog open.
		fireChangeEvent(e.getSource());
	}

	public void setVisible(boolean visible) {
		// Listeners are told before the dialog is shown or hidden, with the dialog itself as
		// source.
		fireChangeEvent(new ChangeEvent(this));
		super.setVisible(visible);
	}

	// --------------------------------------------------------------------------------------------------
	// KeyListener
	// --------------------------------------------------------------------------------------------------

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		fireChangeEvent(e.getSource());
	}

	public void keyTyped(KeyEvent e) {
	}

	// --------------------------------------------------------------------------------------------------
	// ChangeEvent
	// --------------------------------------------------------------------------------------------------

	private void fireChangeEvent(Object source) {
		// This is false only while updateView is running.
		if (!fireChangeEvents) {
			return;
		}

		ChangeEvent changeEvent = new ChangeEvent(source);

		for (ChangeListener changeListener : changeListeners) {
			changeListener.stateChanged(changeEvent);
		}
	}

	public void addChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		changeListeners.remove(changeListener);
	}

	public void removeAllChangeListeners() {
		changeListeners.removeAllElements();
	}

	/**
	 * Holds what getConfig and enableField need per field: the label, the Java type name from
	 * reflection, and the generated widget.
	 */
	public class FieldInfo {
		public JLabel label;
		public String type;
		public JComponent widget;
	}

	/**
	 * widgetIndex counts the generated widgets in field order, skipping attribute fields and
	 * configurationFileHeader. The matching label is found by comparing widget identity across
	 * fieldInfoHashtable.
	 */
	public void enableField(int widgetIndex, boolean enabled) {
		JComponent widget = orderedWidgetList.get(widgetIndex);

		for (Enumeration keys = fieldInfoHashtable.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			FieldInfo fi = fieldInfoHashtable.get(key);

			if (fi.widget == widget) {
				fi.label.setEnabled(enabled);
			}
		}

		widget.setEnabled(enabled);

		validate();
	}

	public void setFieldBackgroundColor(int widgetIndex, Color color) {
		JComponent widget = orderedWidgetList.get(widgetIndex);

		for (Enumeration keys = fieldInfoHashtable.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			FieldInfo fi = fieldInfoHashtable.get(key);

			if (fi.widget == widget) {
				if (fi.widget instanceof JTextField) {
					((JTextField) fi.widget).setBackground(color);
				} else if (fi.widget instanceof JPasswordField) {
					((JTextField) fi.widget).setBackground(color);
				} else if (fi.widget instanceof FilePanel) {
					((FilePanel) fi.widget).setBackground(color);
				} else if (fi.widget instanceof JComboBox) {
					((JComboBox) fi.widget).setBackground(color);
				} else if (fi.widget instanceof DoubleNumberField) {
					((DoubleNumberField) fi.widget).setBackground(color);
				} else if (fi.widget instanceof JRadioButton) {
					((JRadioButton) fi.widget).setBackground(color);
				}
			}
		}
		validate();
	}

	// ---------------------------------------------------------------------------------
	// Look  and feel
	// ---------------------------------------------------------------------------------

	/**
	 * @param changeLookAndFeel if true, setConfig adds a look and feel selector to the dialog
	 */
	public void enableLookAndFeel(boolean changeLookAndFeel) {
		this.changeLookAndFeel = changeLookAndFeel;
	}

	private void initLookAndFeel() {
		Vector lookAndFeelList = new Vector();
		for (int i = 0; i < lookAndFeels.length; i++) {
			lookAndFeelList.addElement(lookAndFeels[i].getName());
		}
		lookAndFeelComboBox = new JComboBox(lookAndFeelList);
		loadLookAndFeel();
		// The listener is attached after the stored index has been applied, so the initial
		// selection is not saved back through actionPerformed.
		lookAndFeelComboBox.addActionListener(this);
		centrePanel.add(lookAndFeelLabel, lookAndFeelComboBox);
		// Adding centrePanel again moves it from NORTH to CENTER, since a component has only one
		// place in its container.
		getContentPane().add(centrePanel, BorderLayout.CENTER);

		setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);
	}

	/**
	 * Load the look and feel
	 */
	private void loadLookAndFeel() {

		try {
			setLookAndFeel(lookAndFeelConfig.lookAndFeelIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @param selectedIndex index into the installed look and feels
	 */
	private void setLookAndFeel(int selectedIndex) {
		// A negative index leaves the current look and feel in place. An index past the installed
		// list throws inside the try and is only printed.
		if (selectedIndex >= 0) {
			// Try to set the look and feel
			try {
				UIManager.LookAndFeelInfo[] lookAndFeels = null;
				lookAndFeels = UIManager.getInstalledLookAndFeels();
				UIManager.setLookAndFeel(lookAndFeels[selectedIndex].getClassName());
				SwingUtilities.updateComponentTreeUI(this);
				SwingUtilities.updateComponentTreeUI(centrePanel);
				// This needs lookAndFeelComboBox, which exists only once initLookAndFeel has
				// created it.
				lookAndFeelComboBox.setSelectedIndex(selectedIndex);
				pack();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
