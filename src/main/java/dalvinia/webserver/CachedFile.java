package dalvinia.webserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file whose contents are held in memory.
 */

public class CachedFile 
{  
	/**
	 * Starts at -1 so any modification time of the file is later, which makes an entry never read
	 * nor set stale in FileCache.
	 */
	private long lastReadTime = -1;
	private File file;
	private byte[] fileContents = new byte[0];
    private WebServer webServer;
    /**
     * True while memory holds contents set by setFileContents that have not been written to disk.
     */
    private boolean memFileDifferent;

	public CachedFile(File file, 
					  WebServer webServer)
	{		
		this.webServer = webServer;
		this.file = file;
	}
	
	// Get the contents of the file
	public byte[] getFileContents()
	{
		// Refreshes the time used for the staleness check and for choosing the least recently read
		// entry to evict.
		lastReadTime = System.currentTimeMillis();
		
		debug("Got " + file + " from web server cache memory.");
		
		return fileContents;
	}
	
	private void debug(String message)
	{
		if (webServer!=null)
			webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.INFO, message);
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}
	
	public File getFile()
	{
		return file;	
	}
	
	// Set the file contents
	public void setFileContents(byte[] fileContents)
	{
		memFileDifferent = true;
		this.fileContents = fileContents;
		// Set contents are newer than the file, so FileCache does not drop them as stale.
		lastReadTime = System.currentTimeMillis();
		
		debug("Set " + file + " contents in web server cache memory.");		
	}

	// Write the cached contents to the file on disk
	public void saveFileContents()
		throws FileNotFoundException, IOException
	{
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			bos.write(fileContents);
			debug("Saved " + file + " from web server cache memory.");
		}
		finally
		{
			bos.close();				
		}
		// Only cleared after the write and close succeed; an exception leaves the flag set.
		memFileDifferent = false;
	}

	// Load the contents of the file
	public byte[] load()
		throws FileNotFoundException, IOException
	{
		final byte[] theFileContents;
		int offset=0;
		// The buffer is sized from the disk length at this moment, and the loop below fills
		// exactly that many bytes.
		int fileLength=(int) file.length();
		theFileContents = new byte[fileLength];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		try
		{		
			// Read until the whole file is in the buffer
			while (offset<fileLength)
			{
				long rdCount;
				rdCount = bis.read(theFileContents, offset, fileLength - offset);
				offset+=rdCount;
			}

			debug("Loaded " + file + " into web server cache memory.");
		}		
		finally
		{
			bis.close();
		}		
		
		// A fresh load counts as a read, so FileCache does not at once see the file as modified
		// since this load.
		lastReadTime = System.currentTimeMillis();
		
		return theFileContents;
	}
	
	public void loadFileContents()
		throws FileNotFoundException, IOException
	{
		setFileContents(load());
		// setFileContents marks the contents as changed, so the flag is reset here because freshly
		// loaded contents match the disk.
		memFileDifferent = false;
	}
	
	// Find the size of the file contents now cached in memory.
	public long getSizeInCache()
	{
		return fileContents.length;
	}
	
	// Find the size of the file stored on pc.
	public long getSizeOnDisk()
	{
		return file.length();
	}
	
	// Check to see if memory version of file is different to disk version
	// of file.
	public boolean requiresUpdate()
		throws FileNotFoundException, IOException
	{
		return memFileDifferent;		
	}
}
