/*
 * Registers four arguments, then hands the program's arguments to addArgs, which calls
 * loadAttributes to read and print each value. Errors from reading values are printed by
 * loadAttributes rather than thrown.
 */
package dalvinia.lib.cmdline;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Main extends CommandLineProcessor {

    public static final String DEBUG_ARG = "-debug";
    public static final String FREQUENCY_ARG = "-f";
    public static final String RX_POWER_ARG = "-rxp";
    public static final String DESCRIPTION_ARG = "-desc";

    private boolean debug;
    private long freq;
    private double rxpwr;
    private String descr;

    public static void main( String[] args ) {

      try {
        new Main(args);
      } catch (Exception e) {
          e.printStackTrace();
      }

    } // main( String[] args )


    // Constructor
    public Main( String[] args )
        throws IOException, NoSuchMethodException, IllegalAccessException,
                InvocationTargetException {

        // Add the command line arguments to be supported
        addArgument(DESCRIPTION_ARG, "Set the description text.");
        // The embedded newlines make the usage text show this description on three lines, with the
        // later lines indented under the argument names.
        addArgument(DEBUG_ARG, "If present debugging is turned on.\n" +
            "line 2 \n" + "line3");
        addArgument(FREQUENCY_ARG, "Enter the carrier frequency.");
        addArgument(RX_POWER_ARG, "Set the rx power in dbm.");

        addArgs(args);

    }

    public void loadAttributes() {

       try {

         debug = getBooleanValue(DEBUG_ARG);
         System.out.println("debug = " + debug);

         // Uses the default 1000 when -f is absent; "-f abc" or a trailing "-f" throws instead.
         freq = getLongValue(FREQUENCY_ARG, 1000L);
         System.out.println("freq = " + freq);

         rxpwr = getDoubleValue(RX_POWER_ARG, 1.100);
         System.out.println("rxpwr = " + rxpwr);

         // If -desc is absent, an IOException is thrown and the remaining lines, including
         // checkForInvalidArgs, are skipped.
         descr = getRequiredStringValue(DESCRIPTION_ARG);
         System.out.println("descr = " + descr);

         // Runs after the value reads because each read records the index of its value, so a value
         // such as "900" is not rejected as an unknown argument; addArgs does not run this check
         // itself.
         checkForInvalidArgs();

       } catch (IOException e) {
         System.out.println(e.getMessage());

       }

    } // loadAttributes()

}
