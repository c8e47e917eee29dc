/*
 * Serializable holder for a single dir string, printed by toString below the class name on its own
 * line.
 */
package dalvinia.filetransfer.messages;

import java.io.Serializable;

public class SetParentDirObject implements Serializable {
   public String dir;

   public  String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName() + "\n");
      sb.append("dir:    "+dir +"\n");
      return sb.toString();
   }
}
