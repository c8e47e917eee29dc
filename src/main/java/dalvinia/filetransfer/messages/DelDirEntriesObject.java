package dalvinia.filetransfer.messages;

import java.io.Serializable;
import java.util.Vector;

/**
 * Delete files or directories.<br>
 * <br>
 * Field entries represents a list of files and directories to delete.<br>
 *
 */
public class DelDirEntriesObject implements Serializable
{
	/**
	 * Entries is a list of files and directories to delete.
	 */
	public Vector<String> entries=new Vector<String>();
    /**
     * Prints each entry on its own line after an "Entries" heading; an empty list prints the
     * heading alone.
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");
        sb.append("Entries\n");

        for( String entry:entries )
        {
            sb.append(entry + "\n");
        }

        return sb.toString();
    }

}
