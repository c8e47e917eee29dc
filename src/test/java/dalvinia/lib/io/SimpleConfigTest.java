/*
 * Saves and loads a SimpleConfig subclass that holds one field of each supported type, both
 * encrypted under a key and as plain text at an absolute path. It also checks where config files
 * resolve. FileIO must report writes that fail when the file is closed, and FileLogger's timer
 * thread must end once it closes the file.
 */
package dalvinia.lib.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SimpleConfigTest
{
	public enum Colour { RED, GREEN }

	/**
	 * The defaults differ from the values set in Changed, so a field that is lost on a round trip
	 * fails AssertChanged.
	 */
	public static class AllTypesConfig extends SimpleConfig
	{
		public int port = 1;
		public long size = 2;
		public boolean enabled;
		public double ratio = 0.5;
		public String name = "default";
		public String empty = "";
		public Colour colour = Colour.RED;
		public Vector<String> list = new Vector<String>();
	}

	private static AllTypesConfig Changed()
	{
		AllTypesConfig config = new AllTypesConfig();
		config.port = 19235;
		config.size = 1L << 40;
		config.enabled = true;
		config.ratio = 2.25;
		// A non-ASCII letter, a comma, '=' and spaces, all characters a line-based format could
		// split on.
		config.name = "caf\u00e9, with = and spaces";
		config.colour = Colour.GREEN;
		// A list element containing a comma and an empty element, so list separators and empty
		// items are tested.
		config.list.add("a, b");
		config.list.add("");
		return config;
	}

	private static void AssertChanged(AllTypesConfig loaded)
	{
		assertEquals(19235, loaded.port);
		assertEquals(1L << 40, loaded.size);
		assertTrue(loaded.enabled);
		assertEquals(2.25, loaded.ratio);
		assertEquals("caf\u00e9, with = and spaces", loaded.name);
		// Changed never sets this field, so its empty default must survive the round trip.
		assertEquals("", loaded.empty);
		assertEquals(Colour.GREEN, loaded.colour);
		assertEquals(2, loaded.list.size());
		assertEquals("a, b", loaded.list.get(0));
		assertEquals("", loaded.list.get(1));
	}

	@Test
	void encryptedRoundTripAndWrongKey() throws Exception
	{
		File file = Changed().save("test.encrypted.cfg", "abcdefgh");
		// With a key, the name resolves under the user's home folder with a leading dot.
		assertEquals(new File(System.getProperty("user.home"), ".test.encrypted.cfg"), file);
		// ISO-8859-1 maps every byte to one char, so any file content can be searched.
		String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertFalse(text.contains("19235"), "values must be encrypted");

		AllTypesConfig loaded = new AllTypesConfig();
		loaded.load("test.encrypted.cfg", "abcdefgh");
		AssertChanged(loaded);

		// Loading with another key throws IncorrectKeyException.
		assertThrows(IncorrectKeyException.class, () -> new AllTypesConfig().load("test.encrypted.cfg", "hgfedcba"));
	}

	@Test
	void plainRoundTripInWorkingFolderAndAbsolutePath() throws Exception
	{
		File dir = Files.createTempDirectory("cfg").toFile();
		String absolute = new File(dir, "plain.cfg").getAbsolutePath();
		// An absolute path is used as given, and the plain text shows the port value.
		File file = Changed().save(absolute, false, null);
		assertEquals(absolute, file.getAbsolutePath());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("19235"));

		AllTypesConfig loaded = new AllTypesConfig();
		loaded.load(absolute, false, null);
		AssertChanged(loaded);

		// With false, a relative name resolves under the working folder instead, with the same
		// leading dot.
		assertEquals(new File(System.getProperty("user.dir"), ".x.cfg"), SimpleConfig.GetConfigFile("x.cfg", false));
	}

	@Test
	void aWriteThatFailsAtCloseIsReported() throws Exception
	{
		// /dev/full takes the open and fails the write the close flushes
		assertThrows(IOException.class, () -> FileIO.Set("/dev/full", "text", false));
		assertThrows(IOException.class, () -> FileIO.SetLines("/dev/full", new String[] { "line" }));
		File source = File.createTempFile("copy", ".txt");
		FileIO.Set(source.getPath(), "text", false);
		assertThrows(IOException.class, () -> FileIO.CopyFile(source.getPath(), "/dev/full"));
	}

	@Test
	void theLogFileTimerEndsWhenItClosesTheFile() throws Exception
	{
		FileLogger logger = new FileLogger(File.createTempFile("log", ".txt"));
		// The threads that exist before the first log line, so only threads started by it are
		// counted.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		logger.info("one");
		int timers = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			// The thread name is java.util.Timer's default naming.
			if (!before.contains(thread) && thread.getName().startsWith("Timer-"))
			{
				timers++;
				// The timer must end by itself within 3 s of the log write.
				thread.join(3000);
				assertFalse(thread.isAlive());
			}
		}
		assertEquals(1, timers);
	}
}
