package dalvinia.filetransfer.messages;

import java.io.Serializable;

/**
 * Carries an error message to the remote end.<br>
 * <br>
 * The field message should contain a meaningful error message.<br>
 *
 */
public class ErrorObject implements Serializable
{
	/**
	 * Error message
	 */
	public String message;

    /**
     * Prints the class name and then the message; a null message prints as "null".
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");
        sb.append("message:    " + message + "\n");

        return sb.toString();
    }
}
