package dalvinia.filetransfer.messages;

import dalvinia.server.Server;

/**
 * Greeting sent by the FileTransferServer.<br>
 * The idString identifies the server.<br>
 * The tempDir is the server's temporary directory.<br>
 * The version of the server software.<br>
 *
 */
public class FileTransferServerGreetingObject
{
	/**
	 * Identification string of the server.
	 */
    public String idString="FileTransferServer";
	/**
	 * The directory used by the server for temporary file storage.
	 */
	public String tempDir=System.getProperty("java.io.tmpdir");
	/**
	 * The version of server software.
	 */
	public double serverVersion=Server.VERSION;
    /**
	 * The number of bytes of idString.
	 */
    public int idStringLength=0;
    /**
     * The number of bytes of tempDir.
     */
	public int tempDirLength=0;

    /**
     * With the defaults this gives "FileTransferServer, version 5.11". The length fields are not
     * shown; the sender sets them just before writing.
     */
    public String toString()
    {
        return idString+", version "+serverVersion;
    }
}
