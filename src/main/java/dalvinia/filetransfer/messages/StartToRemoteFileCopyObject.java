/*
 * Serializable holder for a file name with its length and crc32 values; toString prints each on
 * its own line, with the length followed by bytes.
 */
package dalvinia.filetransfer.messages;

import java.io.Serializable;

public class StartToRemoteFileCopyObject implements Serializable {
	public String file;
	public long length, crc32;
	
   public  String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName() + "\n");
      sb.append("file:    "+file +"\n");
      sb.append("length   "+length +" bytes\n");
      sb.append("crc32    "+crc32 +"\n");
      return sb.toString();
   }
}
