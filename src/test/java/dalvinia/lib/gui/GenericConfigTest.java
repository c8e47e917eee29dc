/*
 * Builds config dialogs and panels from small SimpleConfig subclasses and reads their fields back
 * with getConfig. updateView fills the fields from another config object, and getConfig copies the
 * fields into the object it is given. The number field classes are checked for signed hex round
 * trips and for keeping the layout validity flag.
 */
package dalvinia.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import dalvinia.lib.io.SimpleConfig;

/**
 * J16: the config dialog and panel built from a config class, and their number fields.
 */
class GenericConfigTest
{
	public static class NameConfig extends SimpleConfig
	{
		public String name = "a";
	}

	public static class LetterConfig extends SimpleConfig
	{
		public char letter = 'A';
	}

	private static NameConfig Named(String name)
	{
		NameConfig config = new NameConfig();
		config.name = name;
		return config;
	}

	@Test
	void cancelLeavesTheConfigAsItWas() throws Exception
	{
		GenericConfigDialog dialog = new GenericConfigDialog(null, "", false);
		NameConfig config = new NameConfig();
		dialog.setConfig(config);
		// Shows "b" in the field without touching config, so Cancel can only leave "a".
		dialog.updateView(Named("b"));
		// Cancel is the second button of the panel
		((JButton) dialog.getOKPanel().getComponent(1)).doClick();
		assertEquals("a", config.name);
		dialog.dispose();
	}

	@Test
	void updateViewShowsANullStringAsEmptyText() throws Exception
	{
		GenericConfigDialog dialog = new GenericConfigDialog(null, "", false);
		dialog.setConfig(new NameConfig());
		dialog.updateView(Named(null));
		// Reading the fields back turns the null shown earlier into an empty string.
		assertEquals("", ((NameConfig) dialog.getConfig(new NameConfig())).name);
		dialog.dispose();

		GenericConfigPanel panel = new GenericConfigPanel();
		panel.setConfig(new NameConfig());
		panel.updateView(Named(null));
		assertEquals("", ((NameConfig) panel.getConfig(new NameConfig())).name);
	}

	@Test
	void aCharFieldGetsANumberField() throws Exception
	{
		GenericConfigPanel panel = new GenericConfigPanel();
		panel.setConfig(new LetterConfig());
		// The char 'A' has code 65, and the field shows it in decimal; component 1 is the field
		// that follows the first component.
		assertEquals("65", ((LongNumberField) panel.getComponent(1)).getText());
	}

	@Test
	void numberFields()
	{
		LongNumberField hex = new LongNumberField(16);
		// In radix 16 the sign survives: -255 is stored and read back as -255.
		hex.setNumber(-255);
		assertEquals(-255, hex.getNumber());

		// Layout's own validity, which the fields do not replace with their range check
		hex.invalidate();
		assertFalse(hex.isValid());
		DoubleNumberField decimal = new DoubleNumberField();
		decimal.invalidate();
		assertFalse(decimal.isValid());
	}
}
