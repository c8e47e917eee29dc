package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Describes a file being transferred.<br>
 * <br>
 * Fields:<br>
 * <br>
 * file - name of the file<br>
 * length - length of the file in bytes<br>
 * crc32 - the crc32 of the file<br>
 *
 */
public class RemoteFileDetailsObject implements Serializable
{
    /**
     * These three fields travel as "file>length>crc32", so the name must not contain '>'.
     */
    public String file;				// name of the file
	public long length;				// length of file in bytes
	public long crc32; 				// crc32 of the file
    
    /**
     * Prints one field per line, with the length in bytes.
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");                                         
        sb.append("file:    " + file + "\n");
        sb.append("length   " + length + " bytes\n");
        sb.append("crc32    " + crc32 + "\n");

        return sb.toString();
    }
}
