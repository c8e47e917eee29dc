package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Add a new directory using this object<br>
 * <br>
 * Fields<br>
 * dir - the directory to add<br>
 *
 */
public class AddDirObject implements Serializable
{
	/**
	 * The directory to add.
	 */
	public String dir;
    /**
     * Multi-line dump for logging: the class name, then the directory; a null dir prints as
     * "null".
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");
        sb.append("dir:    " + dir + "\n");

        return sb.toString();
    }
}
