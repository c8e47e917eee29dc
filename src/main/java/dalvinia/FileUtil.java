/*
 * Computes a file's CRC32 by reading it through FileCRC32.
 */
package dalvinia;

import java.io.File;
import java.io.IOException;

import dalvinia.lib.io.FileCRC32;

public class FileUtil
{
	public static long GetLocalFileCrc32(File file) throws IOException
	{
		// calculateCRC32 must run before getCRC32 so that the whole file has been read into the
		// checksum.
		FileCRC32 fileCRC32 = new FileCRC32(file);
		fileCRC32.calculateCRC32();
		return fileCRC32.getCRC32();
	}
}
