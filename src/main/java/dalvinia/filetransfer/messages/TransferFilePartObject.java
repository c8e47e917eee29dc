/*
 * Serializable holder for a byte buffer and a compressed flag; toString reports only the buffer's
 * length, or says that no buffer exists when it is null.
 */
package dalvinia.filetransfer.messages;

import java.io.Serializable;

public class TransferFilePartObject implements Serializable {
	public boolean	compressed;
	public byte[] buffer;
	
   public  String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName() + "\n");
       if (buffer == null)
    	   sb.append("no buffer exists\n");
      else
    	  sb.append("buffer length:    "+buffer.length +"\n");
      return sb.toString();
   }
}
