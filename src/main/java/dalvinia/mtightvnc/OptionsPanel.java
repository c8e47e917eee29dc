package dalvinia.mtightvnc;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The ten session options of the viewer. The combo boxes show the choices, the public fields hold
 * the values in effect. readChoices copies the combo boxes into the fields, showValues the reverse.
 */
public class OptionsPanel extends JPanel {

	/**
	 * The option names, used as viewer argument names. VNCStarter fills its values in this order.
	 */
	public static String[] ParameterNames = {
		"Encoding", "Compression level", "JPEG image quality", "Cursor shape updates", "Use CopyRect",
		"Restricted colors", "Mouse buttons 2 and 3", "View only", "Scale remote cursor", "Share desktop"
	};

	static final String[][] ParameterValues = {
		{ "Tight", "Zlib", "Hextile", "Raw" },
		{ "Default", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
		{ "JPEG off", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" },
		{ "Enable", "Ignore", "Disable" },
		{ "Yes", "No" },
		{ "No", "Yes" },
		{ "Normal", "Reversed" },
		{ "No", "Yes" },
		{ "No", "50%", "75%", "125%", "150%" },
		{ "Yes", "No" }
	};

	static final int SHARE_DESKTOP_INDEX = 9;

	private JComboBox<String>[] choices;
	private String[] values = new String[ParameterNames.length];

	/** RFB encoding number of the preferred encoding. */
	public int preferredEncoding;
	/** 1 to 9, or -1 for the server's default. */
	public int compressLevel;
	/** 0 to 9, or -1 when JPEG is off. */
	public int jpegQuality;
	public boolean requestCursorUpdates;
	public boolean ignoreCursorUpdates;
	public boolean useCopyRect;
	public boolean restrictedColors;
	public boolean reverseMouseButtons2And3;
	public boolean viewOnly;
	/** Percent the remote cursor shape is drawn at. */
	public int scaleCursor;
	public boolean shareDesktop;

	@SuppressWarnings("unchecked")
	public OptionsPanel() {
		super(new GridLayout(0, 2, 8, 4));
		choices = new JComboBox[ParameterNames.length];
		for (int i = 0; i < ParameterNames.length; i++) {
			choices[i] = new JComboBox<String>(ParameterValues[i]);
			values[i] = ParameterValues[i][0];
			add(new JLabel(ParameterNames[i]));
			add(choices[i]);
		}
		readChoices();
	}

	/**
	 * Selects the values given as name/value pairs, such as the viewer's arguments. Unknown names
	 * and values that are not offered are skipped.
	 */
	public void setValues(String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			for (int index = 0; index < ParameterNames.length; index++) {
				if (ParameterNames[index].equalsIgnoreCase(args[i])) {
					for (String value : ParameterValues[index]) {
						if (value.equalsIgnoreCase(args[i + 1]))
							choices[index].setSelectedItem(value);
					}
				}
			}
		}
		readChoices();
	}

	/**
	 * The ten values in effect, in ParameterNames order.
	 */
	public String[] getValues() {
		return values.clone();
	}

	/**
	 * Puts the values in effect back into the combo boxes, dropping choices not applied.
	 */
	public void showValues() {
		for (int i = 0; i < values.length; i++)
			choices[i].setSelectedItem(values[i]);
	}

	/**
	 * Share desktop is sent only when connecting, so it cannot be changed in a running session.
	 */
	void setConnected(boolean connected) {
		choices[SHARE_DESKTOP_INDEX].setEnabled(!connected);
	}

	/**
	 * Takes the combo box choices as the values in effect.
	 */
	public void readChoices() {
		for (int i = 0; i < values.length; i++)
			values[i] = (String) choices[i].getSelectedItem();

		preferredEncoding = RfbProtocol.EncodingNumber(values[0]);
		compressLevel = values[1].equals("Default") ? -1 : Integer.parseInt(values[1]);
		jpegQuality = values[2].equals("JPEG off") ? -1 : Integer.parseInt(values[2]);
		requestCursorUpdates = !values[3].equals("Disable");
		ignoreCursorUpdates = values[3].equals("Ignore");
		useCopyRect = values[4].equals("Yes");
		restrictedColors = values[5].equals("Yes");
		reverseMouseButtons2And3 = values[6].equals("Reversed");
		viewOnly = values[7].equals("Yes");
		scaleCursor = values[8].equals("No") ? 100 : Integer.parseInt(values[8].replace("%", ""));
		shareDesktop = values[9].equals("Yes");
	}
}
