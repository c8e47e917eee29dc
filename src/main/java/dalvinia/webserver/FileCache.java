package dalvinia.webserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stores files loaded by the web site in a cache.
 */

public class FileCache 
{
    /**
     * Keyed by absolute path; currentCacheSize tracks the in-memory byte total of these entries.
     */
    private Hashtable<String, CachedFile> fileCache;
    private long maxCacheSize;
    private long currentCacheSize;
    private WebServer webServer;
    
    public FileCache(WebServer webServer,
    				 long maxCacheSize)
    {
    	fileCache = new Hashtable<String, CachedFile>();
    	this.webServer = webServer;
    	this.maxCacheSize = maxCacheSize;
    }
    
	// Get a file reference from the cache, or load/create new one.
    public CachedFile getFile(final File theFile)
		throws IOException
    {
    	return getFile(theFile, false);
    }
    
	// Get a file reference from the cache, or load/create new one.
    // If the forceReload arg is true, then forces file contents to be recached.
    public CachedFile getFile(final File theFile, boolean forceReload)
		throws IOException
    {
    	CachedFile cachedFile = null;
    	CachedFile obj = fileCache.get(theFile.getAbsolutePath());
    	// A forced reload drops the entry first, so its bytes leave currentCacheSize before the
    	// file is loaded again.
    	if (obj != null && forceReload)
		{
			removeFileFromCache(obj);
			obj=null;
		}
    	
    	if (obj != null)
    	{
    		cachedFile = obj;
    		// An entry is stale when the file changed after it was last read or loaded; it is
    		// dropped here and reloaded below.
    		if (theFile.lastModified() > cachedFile.getLastReadTime())
    		{
    			if (webServer!=null)
    				webServer.log(WebServer.LOG_DEST.ALL_FILE, WebServer.LOG_TYPE.INFO, theFile + " has been modified. Removed from cache, so that next load presents correct file.");

    			removeFileFromCache(obj);
    			obj=null;
    		}
    	}

    	// After the removals above, obj is null in every reload case, including forceReload.
    	if (obj == null || forceReload)
    	{
    		cachedFile = obj;
        	
    		// Check if file exists. If it does extract its contents.
    		if (theFile.isFile())
    		{
    			cachedFile = new CachedFile(theFile, webServer);
    			// Space is reserved from the disk length before reading, evicting least recently
    			// read entries while the total would exceed maxCacheSize.
    			makeSpaceFor(theFile.getCanonicalPath(), theFile.length());
    			cachedFile.loadFileContents();
    			fileCache.put(theFile.getAbsolutePath(), cachedFile);
    			// Added after loading, so the total matches the bytes actually read.
    			currentCacheSize += cachedFile.getSizeInCache();
    		}
    		else
    		{
    			// indicate to clients that file has not been read.
    			throw new FileNotFoundException(theFile + " file not found.");
    		}
    	}
    	
    	return cachedFile;
    }

    // Set a files contents.
    public CachedFile setFile(final File theFile,
							  final byte[] newFileContents)
		throws IOException
    {
    	CachedFile cachedFile = null;    	
    	Object obj = fileCache.get(theFile.getAbsolutePath());

    	if (obj == null)
    	{
    		cachedFile = new CachedFile(theFile, webServer);
			makeSpaceFor(theFile.getAbsolutePath(), newFileContents.length);
			cachedFile.setFileContents(newFileContents);
			fileCache.put(theFile.getAbsolutePath(), cachedFile);
			currentCacheSize += cachedFile.getSizeInCache();    		
    	}
    	else
    	{
    		cachedFile = fileCache.get(theFile.getAbsolutePath());
    		// Removing first takes the old size out of currentCacheSize and keeps this entry out
    		// of the eviction choice.
    		removeFileFromCache(cachedFile);
    		cachedFile.setFileContents(new byte[0]);
    		makeSpaceFor(theFile.getAbsolutePath(), newFileContents.length);
    		fileCache.put(theFile.getAbsolutePath(), cachedFile);
    		cachedFile.setFileContents(newFileContents);
    		currentCacheSize += cachedFile.getSizeInCache();
    	}

		return cachedFile;
    }
    
    // Write every cached file through to the disk.
    public void synch()
    	throws IOException
    {
    	// Every entry is written, including ones unchanged since loading.
    	Enumeration<CachedFile> e = fileCache.elements();
    	while (e.hasMoreElements())
    	{
    		CachedFile cachedFile = e.nextElement();
			cachedFile.saveFileContents();			
    	}
    }
    
    private void makeSpaceFor(final String theFile, 
							  long contentLength)
		throws IOException
    {
    	// Fits when the total after adding is at most maxCacheSize; e.g. 900 cached plus 100 new
    	// under a limit of 1000 evicts nothing.
    	if (currentCacheSize + contentLength <= maxCacheSize)
    		return;
    	
    	reduceCacheSize(theFile, contentLength);
    }
    
	// Get number of files held currently in cache.
    public int getCachedFileCount()
    {
    	return fileCache.size();
    }
    
    // Reduce the cache size, so that it is less than
    // or equal to the maximum cache size.
    private void reduceCacheSize(final String filename, long byteCount)
    	throws IOException
    {
    	while (currentCacheSize + byteCount > maxCacheSize)
    	{
    		// Stops once no counted bytes remain, so a file larger than maxCacheSize is still
    		// cached rather than looping forever.
    		if (currentCacheSize <= 0)
    			break;
	    	
	    	// Get the oldest viewed cached file.
	    	CachedFile oldestCachedFile = getOldestCachedFile(null);
	    	
	    	// Remove previously found oldest viewed cached file.
	    	removeFileFromCache(oldestCachedFile);    	

    	}	    	
    }

	// Get the least recently read cached file.
	private CachedFile getOldestCachedFile(String fileToIgnore)
	{    	
    	// Starting at now lets any earlier read win; if none is earlier, the first entry is kept,
    	// so a non-empty table always yields an entry.
    	long oldestReadTime = System.currentTimeMillis();    	
    	
    	Enumeration<CachedFile> e = fileCache.elements();
    	CachedFile oldestCachedFile = null;
    	while (e.hasMoreElements())
    	{
    		final CachedFile currentCachedFile = e.nextElement();
			if (oldestCachedFile == null)
				oldestCachedFile = currentCachedFile;
    		
    		if (currentCachedFile.getLastReadTime() < oldestReadTime)
    		{
    			oldestReadTime = currentCachedFile.getLastReadTime();
    			oldestCachedFile = currentCachedFile;
    		}
    	}
    	
    	return oldestCachedFile;
	}
    
	// Remove file from cache.
	private CachedFile removeFileFromCache(final CachedFile theFile)
		throws IOException
	{
    	CachedFile cachedFile = fileCache.get(theFile.getFile().getAbsolutePath());
    	// Throws rather than subtract a size that was never added, keeping currentCacheSize equal
    	// to the sum of cached entries.
    	if (cachedFile == null)
    		throw new IOException("Remove " + theFile.getFile().getAbsolutePath() + " from cache failed as not found in cache.");

    	fileCache.remove(theFile.getFile().getAbsolutePath());
    	currentCacheSize-=theFile.getSizeInCache();
    	return cachedFile;
	}
	
	public void setMaxCacheSize(long maxCacheSize)
	{
		// A lower limit takes effect only at the next makeSpaceFor; nothing is evicted here.
		this.maxCacheSize = maxCacheSize;
	}
	
	public long getMaxCacheSize()
	{
		return maxCacheSize;
	}
}
