package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Confirm that a file transfer was successful.<br>
 * <br>
 * There are no fields.<br>
 *
 */
public class FileTransferOKObject implements Serializable
{
    /**
     * Prints only the class name, since this message carries no data.
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");

        return sb.toString();
    }
}
