package dalvinia.filetransfer.messages;

/**
 * Reports that a file part has been received.<br>
 * <br>
 * Field rxByteCount represents the total number of bytes received by the destination<br>
 * so that the source can throttle the rate at which the data is sent.
 *
 */
public class FilePartReceivedObject
{
	/**
	 * total number of bytes received by the destination
	 */
	public long rxByteCount;
    /**
     * rxByteCount is a running total for the transfer, not the size of a single part.
     */
    public String toString()
    {
        StringBuffer sb=new StringBuffer();

        sb.append(getClass().getName() + "\n");
        sb.append("rxByteCount: " + rxByteCount + "\n");

        return sb.toString();
    }
}
