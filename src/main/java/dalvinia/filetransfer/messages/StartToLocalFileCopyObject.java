/*
 * Serializable holder for one file string, which toString prints on the line after the class name.
 */
package dalvinia.filetransfer.messages;

import java.io.Serializable;

public class StartToLocalFileCopyObject implements Serializable {

	public String file;
	
   public  String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName() + "\n");
      sb.append("file:    "+file +"\n");
      return sb.toString();
   }
}
