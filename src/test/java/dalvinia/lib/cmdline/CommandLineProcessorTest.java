/*
 * Runs a minimal CommandLineProcessor subclass over fixed argument lists. It checks value lookups
 * with defaults, and the errors for unknown options and missing required values.
 */
package dalvinia.lib.cmdline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CommandLineProcessorTest
{
	static class Parser extends CommandLineProcessor
	{
		public void loadAttributes()
		{
		}
	}

	/**
	 * Registers three options with their descriptions, then parses the arguments. Every test needs
	 * the options known before addArgs.
	 */
	private static Parser Parse(String... args) throws Exception
	{
		Parser parser = new Parser();
		parser.addArgument("-f", "frequency");
		parser.addArgument("-desc", "description");
		parser.addArgument("-debug", "debug");
		parser.addArgs(args);
		return parser;
	}

	@Test
	void valueLookups() throws Exception
	{
		Parser parser = Parse("-desc", "hello", "-f", "5", "-debug");
		assertEquals("hello", parser.getRequiredStringValue("-desc"));
		// The given "5" wins over the default 1000.
		assertEquals(5, parser.getLongValue("-f", 1000));
		assertTrue(parser.getBooleanValue("-debug"));
		parser.checkForInvalidArgs();

		Parser defaults = Parse("-desc", "x");
		// With -f absent, the default 1000 comes back.
		assertEquals(1000, defaults.getLongValue("-f", 1000));
		assertFalse(defaults.getBooleanValue("-debug"));
		assertEquals("dflt", defaults.getStringValue("-missing", "dflt"));
	}

	@Test
	void errors() throws Exception
	{
		Parser unknown = Parse("-desc", "x", "-zz");
		unknown.getStringValue("-desc", null);
		// -zz was never registered, so the check names it in the message.
		assertEquals("Invalid argument: -zz", assertThrows(IOException.class, unknown::checkForInvalidArgs).getMessage());

		assertThrows(IOException.class, () -> Parse("-f", "5").getRequiredStringValue("-desc"));
		// -desc given as the last word, with no value after it, still fails the required lookup.
		assertThrows(IOException.class, () -> Parse("-desc").getRequiredStringValue("-desc"));
	}
}
