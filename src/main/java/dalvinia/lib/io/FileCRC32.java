/*
 * Computes the CRC-32 checksum of a file's contents. calculateCRC32 must run before getCRC32
 * reports anything for the file; before that, getCRC32 returns 0.
 */
package dalvinia.lib.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.CRC32;

public class FileCRC32
{
	File file;
	CRC32 crc32 = new CRC32();
	public FileCRC32(File file)
	{
		this.file = file;
	}

	public long getCRC32()
	{
		return crc32.getValue();
	}

	public void calculateCRC32() throws IOException, FileNotFoundException
	{
		BufferedInputStream bis = null;
		byte[] readBuffer = new byte[1024 * 64];

		try
		{
			bis = new BufferedInputStream(new FileInputStream(file));
			int readByteCount = 0;

			// Resetting lets the same object be recalculated without folding in the previous sum.
			crc32.reset();
			while (readByteCount != -1)
			{
				readByteCount = bis.read(readBuffer);
				// read returns -1 at end of file, which ends the loop; only positive counts go
				// into the checksum.
				if (readByteCount > 0)
				{
					crc32.update(readBuffer, 0, readByteCount);
				}
			}
		}
		finally
		{
			if (bis != null)	{ try {bis.close();} catch(Exception e) {}}
		}
	}
}
