/*
 * Holds two strings, from and to, and toString prints them under the class name.
 */
package dalvinia.filetransfer.messages;

public class RenameRemoteObject {
   public String from, to;

   public  String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName() + "\n");
      sb.append("from:    "+from +"\n");
      sb.append("to:      "+to +"\n");
      return sb.toString();
   }
}
