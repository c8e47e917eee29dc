package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Lists the contents of a directory.<br>
 * <br>
 * Field dir represents the directory<br>
 * Fields dirs and files hold its directories and files<br>
 *
 */
public class DirDetailsObject implements Serializable
{
	/**
	 * dir is the directory to list
	 */
	public String dir;
	/**
	 * list of directories within this directory
	 */
	public String[] dirs={};
	/**
	 * list of files within this directory
	 */
	public String[] files={};
	
    /**
     * Prints the directory, then subdirectories under DIRECTORIES and files under FILES. The empty
     * default arrays leave only the headings.
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");
        sb.append("dir:    " + dir + "\n");
        sb.append("DIRECTORIES\n");

        // Inside this loop dir is the element, shadowing the field.
        for( String dir:dirs )
        {
            sb.append(dir + "\n");
        }
        
        sb.append("FILES\n");
        for( String file:files )
        {
            sb.append(file + "\n");
        }

        return sb.toString();
    }
}
