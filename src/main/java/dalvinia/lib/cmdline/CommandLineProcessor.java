package dalvinia.lib.cmdline;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the abstract class for creating an input interface to a
 * Java console programs.
 *
 */

public abstract class CommandLineProcessor {


  /**
   * println writes this exact text to the debug echo without a line break, so typing follows the
   * prompt on the same console line.
   */
  public static final String CMD_LINE_PROMPT = "COMMAND";
  public static final String INFO_MSSG_PREFIX = "INF0   : ";
  public static final String ERROR_MSSG_PREFIX = "ERROR  : ";
  public static final String WARNING_MSSG_PREFIX = "WARNING: ";
  public static final String DEFAULT_HELP_ARG = "-h";
  public static final String DEFAULT_HELP_DESCRIPTION = "Display this help text.";
  public static final String ERROR_MESSAGE_PREFIX = "ERROR : ";

  /**
   * The data structure containing the valid argument list.
   */
  private Vector argumentList = null;

  /**
   * If this class variable is alse, there is no regard for the
   * character case in argument matching. Otherwise the character
   * case is used in matching.
   */
  private boolean matchArgCase = false;

  /**
   * This class variable contains the command line arguments
   */
  protected String[] args = null;

  /**
   * The train that will carry all of the output written to the screen out
   * of this class.
   */

  private BufferedWriter bw = null;
  
  /**
    * The name of the command line argument that requests the help text.
    */
  private String helpArg = null;

  /**
   * A control variable that turns on and off the display of the help text
   * when the help argument is present in the command line arguments.
   */
  private boolean handleHelp = false;


  /**
   * This buffer stores the last n command line arguments entered.
   */
  protected Vector cmdLineArgBuf = new Vector(0,1);


  /**
   * This class variable contains the number of commands that will be saved.
   */
  protected int maxCmdLineArgBufSize = 10;


  /**
   * This data member tracks the arguments entered on the last occurence of
   * the setArgs() method.
   */
  protected String[] lastArgs = new String[0];


  /**
   * This setting turns on and off the ability to capture the commands
   * from the command line.
   */
  protected boolean recordCommands = false;


  /**
   * This variable needs to be set to true if a command is to excluded
   * from the command history.
   */
  protected boolean doNotRecordCommand = false;


  /**
   * This control variable is present so that the prompt response is only
   * sent if some data has preceding the method call being used.
   */
  private boolean dataSent = false;


  /**
   * This data member controls whether or not the command prompt is presented
   * on screen.
   */
  private  boolean displayPrompt = false;

  /**
   * This variable will hold the original System.out output stream so
   * that the data can be sent to it regarless of where the data is
   * being sent by the class. This is desired because the classes
   * highly visible output is directed to the System.out stream and this
   * stream may be redirected to another location. This variable will ensure
   * that the normally prehaps invisible debugging data is displayed
   * on the highly visible console screen.
   */

  private PrintStream orgSystemOut = null;

  /**
   * If true, every line written by println() is also echoed to the
   * original System.out stream.
   */
  private static boolean Debug = false;

  /**
   * This vector will keep track of the indexes in the args[] array
   * that occur immediately after a argument value. For example, if
   * the args[] array contains { "-a", "a_val", "-b", "b_val"}, then
   * the validParamIndexes vector should contain { "1", "3"}.
   */
  private Vector validParamIndexes = new Vector();

  /**
   * Constructor
   */
  public CommandLineProcessor() {

    argumentList = new Vector(0,1);
    matchArgCase = false;
    helpArg = DEFAULT_HELP_ARG;
    // Help handling is on by default with "-h", so every value lookup throws the usage text when
    // "-h" is typed.
    handleHelp = true;
    // Captured before setOutputStream and before any later System.setOut, so the debug echo keeps
    // going to the console that was current at construction.
    orgSystemOut = System.out;
    this.setOutputStream(System.out);

  }


  /**
   * This method is used to process the arguments entered via the
   * command line.
   *
   * @param newArgs The command line arguments.
   *
     @exception IOException
                   If there is a problem
   *
   */
  public void setArgs( String[] newArgs )
    throws IOException, NoSuchMethodException, IllegalAccessException,
           InvocationTargetException {

    // The order of the steps below matters. The history step stores the previous command. Value
    // lookups in loadAttributes record which positions hold values. Only after that can
    // checkForInvalidArgs skip those positions.
    args = newArgs;
    // Duplicates are only reported through ePrintln, and processing continues with the list as
    // given.
    checkDupArgPairs();

    // Update the command line buffer.
    updateCmdLineHistoryBuf();
    // Positions recorded for the previous argument list would point at the wrong entries of the
    // new one, so they are cleared before loadAttributes records them again.
    validParamIndexes = new Vector();
    loadAttributes();
    // Must follow loadAttributes. Before it runs no value position is known, and a value such as
    // "10" after "-f" would be rejected as an unknown argument.
    checkForInvalidArgs();
    // Runs after validation, so a bound method is never called for a command line that contains an
    // unknown argument.
    executeCommands();

    // This is a one-shot flag. Setting lastArgs to null keeps this command out of the history on
    // the next call, and the flag is cleared so the following command is recorded again.
    if (doNotRecordCommand) {
      lastArgs = null;
      doNotRecordCommand = false;
    } else
      lastArgs = args;

    presentPrompt();

  } // setArgs()


  /**
   * This method is used to process the arguments entered via the
   * command line.
   *
   * @param newArgs The command line arguments.
   *
     @exception IOException
                   If there is a problem
   *
   */
  public void addArgs( String[] newArgs )
    throws IOException, NoSuchMethodException, IllegalAccessException,
           InvocationTargetException {

    // Before the first setArgs, args is null; an empty array lets the merge below run unchanged.
    if (args == null)
      args = new String[0];

    // New arguments are appended after the existing ones, so {"-f","5"} plus {"-desc","x"} gives
    // {"-f","5","-desc","x"}.
    String[] compositeArgs = new String[args.length + newArgs.length];

    for (int i = 0; i < args.length; i++)
      compositeArgs[i] = args[i];

    for (int i = args.length; i < args.length + newArgs.length; i++)
      compositeArgs[i] = newArgs[i - args.length];

    // Existing entries keep their indexes, so value positions recorded by earlier lookups still
    // point at the same entries and validParamIndexes is not cleared here.
    args = compositeArgs;

    checkDupArgPairs();
    // Update the command line buffer.
    updateCmdLineHistoryBuf();
    // No checkForInvalidArgs call follows here. A subclass that wants unknown arguments rejected
    // calls it from loadAttributes, as Main does.
    loadAttributes();
    executeCommands();

    if (doNotRecordCommand) {
      lastArgs = null;
      doNotRecordCommand = false;
    } else
      lastArgs = args;

    presentPrompt();

  } // addArgs()


  /**
   * Check for invalid arguments.
   *
   * @exception IOException
   *            If there is a problem
   */
  public void checkForInvalidArgs()
    throws IOException {

    // With no arguments there is nothing to reject, and a null args returns here as well.
    if ((args == null) || (args.length == 0))
      return;

    for(int i = 0; i < args.length; i++) {
      // Value positions are tested first, so "x" in {"-desc","x"} passes even though it is not a
      // registered name.
      if (!isArgParmIndex(i) && !isArgValid(args[i]))
        throw new IOException("Invalid argument: " + args[i]);
    }

  } // checkForInvalidArgs


  /**
   * This method checks to see if index is in the valdParamIndexes array.
   * The valdParamIndexes array contains indexes to arugment values so
   * that the program properly ignores valdParamIndexes.
   *
   * @param index The index value being checked.
   *
   * @return Return value is true if index is found in validParamIndexes.
   */
  private boolean isArgParmIndex( int index ) {

    boolean paramIndexArg = false;

    // Covers null args, an index past the end, and the case where no lookup has recorded a value
    // position yet.
    if ((args == null) || (index >= args.length) ||
       (validParamIndexes.size() == 0))
      return(paramIndexArg);

    for (int i = 0; i < validParamIndexes.size(); i++) {
      // Elements are Integer objects added by getLongValue, getDoubleValue and getStringValue.
      if (((Integer)(validParamIndexes.elementAt(i))).intValue() == index) {
        paramIndexArg = true;
        break;
      }
    }

    return(paramIndexArg);

  } // isArgParmIndex


  /**
   * This utility method checks the validity of an arugment.
   * It returns true if the argument is valid, false otherwise.
   *
   * @param arg The argument being checked.
   *
   * @return Returns true if the argument is valid, false otherwise.
   */

  private boolean isArgValid( String arg ) {


    boolean valid = false;

    // When no argument has been registered the loop never runs, so every typed argument is
    // invalid, the help argument included.
    Enumeration enumeration = argumentList.elements();

    while(enumeration.hasMoreElements()) {
      CommandLineArgument cmdLineArg = (CommandLineArgument)
          enumeration.nextElement();
      if (matchArgCase == true) {
        // The test is against DEFAULT_HELP_ARG, not helpArg, so a help argument changed with
        // setHelpArg passes only if it is also registered.
        if ((cmdLineArg.getArg().compareTo(arg) == 0) ||
            (DEFAULT_HELP_ARG.equals(arg))) {
          valid = true;
        }
      } else
        if ((cmdLineArg.getArg().toLowerCase().compareTo(arg.toLowerCase()) == 0)
            || DEFAULT_HELP_ARG.equals(arg.toLowerCase()))
          valid = true;
    }

    return(valid);

  } // isArgValid()


  /**
   * This utility method updates the last n commands entered from the
   * command line. This is a normal bash type feature.
   *
   */
  public void updateCmdLineHistoryBuf() {

    // With recording off the history is left untouched, although setArgs and addArgs still update
    // lastArgs.
    if (recordCommands == true) {

      // The oldest entry is dropped once the buffer holds maxCmdLineArgBufSize commands; with 10
      // stored, the next push removes index 0 first. This happens even when nothing is added
      // afterwards.
      if (cmdLineArgBuf.size() == maxCmdLineArgBufSize)
        cmdLineArgBuf.removeElementAt(0);

      // lastArgs holds the previous command, because this runs before setArgs and addArgs
      // overwrite it. A null value marks a command excluded through doNotRecordCommand.
      if ((lastArgs != null) && (lastArgs.length > 0))
        cmdLineArgBuf.addElement(lastArgs);

    }

  } // updateCmdLineHistoryBuf


  /**
   * This method checks the command line arguments for arguments
   * entered more than once. If any are found, a corresponding error
   * message is written out.
   *
   */
  public void checkDupArgPairs()
    throws IOException {

    // Check for duplicate arguments. If an argument is entered
    // twice, an error message is written out and the check stops.

    boolean duplicateArgumentFound = false;

    // The scan stops at the first duplicate, so at most one message is written per call.
    for (int i = 0; (i < args.length) && (!duplicateArgumentFound); i++) {

      String currentArg = args[i];
      // Only argument names are compared, so a value may repeat, as in two ports of 5900.
      if (!isArgValid(currentArg))
        continue;

      int currentArgCounter = 0;
      for (int j = 0; j < args.length; j++) {

        if (currentArg.compareTo(args[j]) == 0)
          currentArgCounter += 1;
        if (currentArgCounter > 1) {
          ePrintln("The argument " + currentArg +
                     " has more than one entry in the argument list.");
          duplicateArgumentFound = true;
          break;
        }
      }

    } // for

  } // checkForDupArgPairs()


  /**
   * This method examines the arguments and their values and
   * invokes the appropriate methods specified by the user in
   * the call to addCmdArgument().
   *
     @exception IOException If there is a problem.
     @exception NoSuchMethodException If there is a problem.
     @exception IllegalAccessException If there is a problem.
     @exception InvocationTargetException If there is a problem.
   */

 public void executeCommands()
     throws IOException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {

    // Every typed argument is checked against every registered entry, so typing a bound argument
    // twice calls its method twice.
    for (int i = 0; i < args.length; i++) {

      String currentArg = args[i];

      Enumeration enumeration = argumentList.elements();

      while(enumeration.hasMoreElements()) {
          CommandLineArgument cmdLineArg = (CommandLineArgument)
          enumeration.nextElement();

          // Entries added with addArgument have no object or method name and are skipped; only
          // addCmdArgument entries are invoked.
          if ((isArgMatch(currentArg,cmdLineArg.getArg())) &&
              (cmdLineArg.getObject() != null) &&
              (cmdLineArg.getMethodName() != null)) {

            Class c = cmdLineArg.getObject().getClass();
            // getMethod finds only public methods, inherited ones included. The null parameter
            // list asks for a method taking no arguments, and any other case throws
            // NoSuchMethodException.
            Method methodObject = c.getMethod(cmdLineArg.getMethodName(),null);
            // An exception from the bound method arrives wrapped in InvocationTargetException and
            // ends the remaining invocations.
            methodObject.invoke(cmdLineArg.getObject(), null );

          } // if

     } // while

   } // for

 } // executeCommands()


 /**
  * This method resets the argument list.
  */
 public void clearArgs() {

   // Only the current arguments and their value positions are reset; the history and lastArgs are
   // kept.
   args = new String[0];
   validParamIndexes = new Vector();

 } // clearArguments


  /**
   * This method adds a command line argument for processing.
   * A detailed description of the argument is required. This
   * description will be used to display the use of the argument
   * when the utility prints the use of the command.
   *
   * @param arg The command line argument.
   * @param descriptionLines The description of the argument.
   *
     @exception IOException If there is a problem.
   */
  public void addArgument( String arg, String descriptionLines )
    throws IOException {

    // argAlreadyExists compares case-sensitively, so an exact repeat is ignored silently while
    // "-F" and "-f" can both be registered.
    if (!argAlreadyExists(arg))  {

      CommandLineArgument commandLineArgument =  new CommandLineArgument();
      commandLineArgument.setArg(arg);
      // A description with no character other than a newline or carriage return gives a usage
      // line with the name alone.
      commandLineArgument.setDescriptionText(descriptionLines);
      argumentList.addElement(commandLineArgument);
      // Check for duplicate arguments
      checkArgumentListDup();
      // Sorting after every insert keeps the list in the order getArgumentUsage prints.
      sortArgumentList();

    }

  } // addArgument


  /**
   * This method indicates whether or not a command already exists
   * in the command line argument list.
   */
   private boolean argAlreadyExists( String arg ) {

     Enumeration en = argumentList.elements();

     while (en.hasMoreElements()) {

        CommandLineArgument cmdArg = (CommandLineArgument)en.nextElement();

        String a = cmdArg.getArg();

        if (a.compareTo(arg) == 0)
          return(true);
     }

     return(false);

   } // argAlreadyExists()


  /**
   * This method removes an argument from the command line argument list.
   * Note that the caller passes an argument string defible and the
   * corresponding arguement entry is removed from the command
   * line argument list. Matching is based on the argument defintion string and
   * not the value of the argument used in a subsequent typed
   * command line.
   *
   * @param arg The argument being removed from the command line argument list.
   */
  public void delArgument( String arg ) {

     // Names are unique, so at most one entry matches and the index shift after removeElementAt
     // cannot skip a second match.
     for (int i = 0; i < argumentList.size(); i++) {
       CommandLineArgument commandLineArgument =
           (CommandLineArgument)argumentList.elementAt(i);
       if (commandLineArgument.getArg().compareTo(arg) == 0)
         argumentList.removeElementAt(i);
     }

  } // delArguments( String arg )


  /**
   * This method adds a command line argument for processing and
   * maps it to a method to be invoked when the value is entered.
   * A detailed description of the argument is required. This
   * description will be used to display the use of the argument
   * when the utility prints the use of the command.
   *
   * @param arg The command line argument.
   * @param descriptionLines The description of the argument.
   * @param object The object on which the method is invoked.
   * @param methodName The name of the no-argument method to invoke.
   *
     @exception IOException If there is a problem.
   */
  public void addCmdArgument( String arg, String descriptionLines,
      Object object, String methodName )
    throws IOException {

    if (!argAlreadyExists(arg)) {

      CommandLineArgument commandLineArgument =  new CommandLineArgument();
      commandLineArgument.setArg(arg);
      commandLineArgument.setDescriptionText(descriptionLines);
      commandLineArgument.setObject(object);
      commandLineArgument.setMethodName(methodName);
      argumentList.addElement(commandLineArgument);
      // Check for duplicate arguments
      checkArgumentListDup();
      sortArgumentList();

    }

  } // addCmdArgument


  /**
   * This method checks to see if there are duplicates in the
   * argument list. An exception will be thrown if the is a duplicate found.
   *
     @exception IOException If there is a problem.
   */

  public void checkArgumentListDup()
    throws IOException {

    // Check for duplicate arguments. If a duplicate occurs
    // this is a programming error.
    boolean duplicateArgumentFound = false;

    for (int i = 0; (i < argumentList.size()) && (!duplicateArgumentFound);
         i++) {
      String currentArg = ((CommandLineArgument)
          argumentList.elementAt(i)).getArg();
      int currentArgCounter = 0;
      for (int j = 0; j < argumentList.size(); j++) {
        if (currentArg.compareTo(((CommandLineArgument)
                argumentList.elementAt(j)).getArg()) == 0)
          currentArgCounter += 1;
        // Each name is counted against the whole list, itself included, so a count of 2 means a
        // real duplicate. With argAlreadyExists guarding both add methods, this throw is not
        // reached through them.
        if (currentArgCounter > 1)
          throw new IOException("The argument " + currentArg +
              " has more than one entry in the argumentList.");
      }
    }

  } // checkArgumentListDup()


  /**
   * Sort the argument list so that any listing of the arguments is
   * ordered alphabetically for better readability.
   */
  private void sortArgumentList() {
    // This method sorts the argument list so that the that
    // the arguments are sorted alphabetically providing a better
    // listing of the arguments.
    Vector sortedArgumentList = new Vector(0,1);
    // Arrays.sort orders strings by UTF-16 code units, so uppercase names come first. For example,
    // {"-rxp","-desc","-f","-debug"} becomes {"-debug","-desc","-f","-rxp"}.
    String[] list = new String[argumentList.size()];

    for (int i = 0; i < argumentList.size(); i++)
      list[i] = ((CommandLineArgument)
                 argumentList.elementAt(i)).getArg();

    // Sort the list
    Arrays.sort(list);

    // Now process the unsorted list and put in in the
    // correct order in the sorted argument list.
    for (int i = 0; i < list.length; i++) {
      String currentArg = list[i];
      // Each sorted name pulls in every entry with that name; because names are unique, each entry
      // is copied exactly once.
      for (int j = 0; j < argumentList.size(); j++) {
        if (currentArg.compareTo(((CommandLineArgument)
                                  argumentList.elementAt(j)).getArg()) == 0)
          sortedArgumentList.addElement(argumentList.elementAt(j));
      }
    }
    argumentList = sortedArgumentList;

  } // sortArgumentList


  /**
   * This method constructs a string buffer that presets the
   * usage of this utility to the standard output.
   *
   * @return string buffer containing the argument list
   */
  public String getArgumentUsage() {

    StringBuffer strBuf = new StringBuffer();
    strBuf.append("Valid arguments\n");
    strBuf.append("\n");

    // The left column is as wide as the longest name, counting helpArg only when it will be
    // printed. For example, "-h", "-debug", "-desc", "-f" and "-rxp" give a width of 6.
    int maxArgLength = 0;
    // Get the required size of the left column.
    if (handleHelp)
      maxArgLength = helpArg.length();

    for (int i = 0; i < argumentList.size(); i++) {

      CommandLineArgument cmdLineArg =
          (CommandLineArgument) argumentList.elementAt(i);

      if (maxArgLength < cmdLineArg.getArg().length())
        maxArgLength = cmdLineArg.getArg().length();

    }

    // Built even when help is off, but printed only when handleHelp is true.
    StringBuffer argBuf = new StringBuffer(helpArg);

      // Pads to the column width, so "-h" becomes "-h    " for width 6 and every ":" lines up.
      while (argBuf.length() < maxArgLength)
        argBuf.append(" ");

    if (handleHelp)
      strBuf.append(argBuf.toString() + " : " +
          DEFAULT_HELP_DESCRIPTION + "\n");

    for (int i = 0; i < argumentList.size(); i++) {

      CommandLineArgument cmdLineArg =
          (CommandLineArgument) argumentList.elementAt(i);

      argBuf = new StringBuffer();
      argBuf.append(cmdLineArg.getArg());

      while (argBuf.length() < maxArgLength)
        argBuf.append(" ");

      // This is null when the description holds only line breaks; the name then stands alone.
      String[] descrLines = getDescriptionLines(cmdLineArg.getDescriptionText());
      if (descrLines == null)
        descrLines = new String[] { "" };
      StringBuffer blankPrefix = new StringBuffer();

      // Continuation lines start with as many spaces as the padded name, so their ":" sits under
      // the first line's.
      for (int j = 0; j < maxArgLength; j++)
        blankPrefix.append(" ");

      for (int j = 0; j < descrLines.length; j++) {
        if (j == 0)
          strBuf.append(argBuf.toString() + " : " + descrLines[j] + "\n");
        else
          strBuf.append(blankPrefix + " : " + descrLines[j] + "\n");
      }

    }

    strBuf.append("\n");

    return(strBuf.toString());

  } // getArgumentUsage()


  /**
   * This method splits the description text into its lines, using
   * the newline and carriage return characters as separators.
   *
   * @param descriptionLines The description to be parsed.
   *
   * @return The lines of the description, or null if there are none.
   */
  public String[] getDescriptionLines( String descriptionLines ) {

    String[] lines = null;
    // Both "\n" and "\r" act as delimiters and empty tokens are dropped, so "a\r\n\r\nb" yields
    // {"a","b"}.
    StringTokenizer strTok = new StringTokenizer(descriptionLines,"\n\r");

    int lineCount = strTok.countTokens();

    // Returns null, not an empty array, when no line is found.
    if (lineCount > 0) {

      lines = new String[lineCount];

      for (int i = 0; i < lineCount; i++)
        lines[i] = strTok.nextToken();

      return(lines);

    } else

      return(lines);

  } // getDescriptionLines


  /**
   * Method to get the value of the matchArgCase data member.
   */
  public boolean getMatchArgCase() {

    return(matchArgCase);

  }


  /**
   * Method to set the value of the matchArgCase data member.
   * If set to true, the argument case will be a factor in
   * matching the commands.
   */
  public void setMatchArgCase( boolean matchArgCase ) {

    this.matchArgCase = matchArgCase;

  }


  /**
   * This method returns true if the specified arguments match, false
   * otherwise. This method account for ignoring the argument character
   * case, or not, depending on the setting of the matchArgCase data
   * member.
   *
   * @param arg1 The first argument for the comparison.
   * @param arg2 The second argument for the comparison.
   *
   * @return Returns true if the specified arguments match, false otherwise.
   */
  private boolean isArgMatch( String arg1, String arg2 ) {

    boolean matched = false;

    // Both sides are trimmed before comparing, so " -f " still matches "-f".
    if (matchArgCase == true) {
      if (arg1.trim().compareTo(arg2.trim()) == 0)
        matched = true;
    } else
      if (arg1.trim().toLowerCase().compareTo(arg2.trim().toLowerCase()) == 0)
        matched = true;

    return(matched);

  }


  /**
   * This method retrieves a boolean argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument (not used).
   * @param required The value is true if the arugment is required.
   *
   * @return Returns true if the argument is present in the argument
   *         list, false otherwise.
   *
   * @exception IOException If there is a problem.
   */

  public boolean getBooleanValue( String arg, boolean defaultValue,
      boolean required )
    throws IOException {

    boolean argFound = false;

    // The help argument takes precedence: when it is present, every lookup throws the usage text
    // before any other check.
    checkForHelpArg();

    // A flag carries no value, so no position is recorded in validParamIndexes and defaultValue
    // plays no part.
    for (int i = 0; i < args.length; i++) {
      if (isArgMatch(args[i], arg)) {
        argFound = true;
      }
    }

    if (required && !argFound)
      throw new IOException( getExceptionMessage( arg +
          " argument was not found. This argument is required."));

    return(argFound);

  } // getBooleanValue


  /**
   * This method retrieves a boolean argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument (not used).
   *
   * @return Returns true if the argument is present in the argument
   *         list, false otherwise.
   *
   * @exception IOException If there is a problem.
   */

  public boolean getBooleanValue( String arg, boolean defaultValue )
    throws IOException {

    return(getBooleanValue(arg, defaultValue, false));

  } // getBooleanValue()


  /**
   * This method retrieves a boolean argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */

  public boolean getBooleanValue( String arg )
    throws IOException {

    return(getBooleanValue(arg, false, false));

  } // getBooleanValue()


  /**
   * This method retrieves a boolean argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */

  public boolean getRequiredBooleanValue( String arg )
    throws IOException {

    return(getBooleanValue(arg, false, true));

  } // getRequiredBooleanValue()


  /**
   * This method retrieves a long argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   * @param required The value is true if the argument is required.
   * @param radix The radix used to interpret the argument.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */


  private long getLongValue( String arg, long defaultValue,
      boolean required, int radix )
    throws IOException {

    long value = 0;
    boolean argFoundText = false;
    boolean argFoundValue = false;

    checkForHelpArg();

    // Every occurrence is examined, so with repeats the last parsable value wins;
    // {"-f","1","-f","2"} returns 2.
    for (int i = 0; i < args.length; i++) {

      if (isArgMatch(args[i], arg)) {

        argFoundText = true;

        // An argument in last position has no value to parse; the error for that case comes from
        // the argFoundText check below.
        if (i < args.length - 1) {

          try {

            // Parsed with the given radix, so "ff" with radix 16 gives 255. A leading sign is
            // accepted, so "-5" is read as a value, not as an argument.
            value = Long.parseLong(args[i + 1],radix);
            argFoundValue = true;
            // Records the value's position so checkForInvalidArgs does not reject it.
            validParamIndexes.add(new Integer(i + 1));

          } catch (NumberFormatException e) {

            if (radix == 8)
              throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
                   " should be followed by an octal number."));
            else if (radix == 10)
              throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
                   " should be followed by a decimal number (integer)."));
            else if (radix == 16)
              throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
                   " should be followed by a hexadecimal number."));
            else
              throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
                   " should be followed by an integer number (radix = " +
                   radix + ")."));

          } // catch

        }

      } // if ( isArgMatch( ...

    }

    // Tested first, so a required argument given without a value reports "not found" rather than
    // "must follow".
    if (required && !argFoundValue)
      throw new IOException( getExceptionMessage( arg +
          " argument was not found. This is a required argument."));

    // Reached only when no occurrence had a value. If an earlier occurrence had one, a later
    // trailing occurrence goes unreported.
    if (argFoundText && !argFoundValue)
      throw new IOException(getExceptionMessage(
          "You must follow " + arg + " with a number (integer)."));

    if (argFoundValue)
      return value;
    else
      return(defaultValue);

  } // getLongValue( int radix )



  /**
   * This method retrieves a long argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   * @param radix The radix used to interpret the argument.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */
  public long getLongValue( String arg, long defaultValue, int radix )
    throws IOException {

    return(getLongValue(arg, defaultValue, false, radix));


  } // getLongValue()




  /**
   * This method retrieves a long argument value from the
   * command line argument list. The decimal radix in assumed.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */

  public long getLongValue( String arg, long defaultValue )
    throws IOException {

    return(getLongValue(arg, defaultValue, false, 10));


  } // getLongValue()


  /**
   * This method retrieves a long argument value from the
   * command line argument list using the given radix.
   * This method returns the value if found, otherwise an
   * IOException is thrown.
   *
   * @param arg The command line argument name.
   * @param radix The radix used to interpret the argument.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */
  public long getRequiredLongValue( String arg, int radix )
    throws IOException {

    return(getLongValue(arg, 0, true, radix));

  } // getRequiredLongValue( String arg, int radix )


  /**
   * This method retrieves a long argument value from the
   * command line argument list. The decimal radix in assumed.
   * This method returns the value if found, otherwise an
   * IOException is thrown.
   *
   * @param arg The command line argument name.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */
  public long getRequiredLongValue( String arg )
    throws IOException {

    return(getLongValue(arg, 0, true, 10));

  } // getRequiredLongValue( String arg )



  /**
   * This method retrieves a double argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   * @param required The value is true if the arugment is required.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */

  private double getDoubleValue( String arg, double defaultValue,
      boolean required )
    throws IOException {

    double value = 0;
    boolean argFoundText = false;
    boolean argFoundValue = false;


    checkForHelpArg();

    for (int i = 0; i < args.length; i++) {

      if (isArgMatch(args[i], arg)) {

        argFoundText = true;

        // A trailing argument throws here at once.
        if (i >= args.length - 1)
          throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
              " should be followed by a number."));

        try {

          // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3".
          value = Double.parseDouble(args[i + 1]);
          argFoundValue = true;
          validParamIndexes.add(new Integer(i + 1));

        } catch (NumberFormatException e) {

          throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
              " should be followed by a number."));

        }

      } // if ( isArgMatch( ...

    }

    if (required && !argFoundValue)
      throw new IOException( getExceptionMessage( arg +
          " argument was not found. This argument is required."));

    if (argFoundText && !argFoundValue)
      throw new IOException(getExceptionMessage(
          "You must follow " + arg + " with a number."));

    if (argFoundValue)
      return value;
    else
      return(defaultValue);

  } // getDoubleValue( ...


  /**
   * This method retrieves a double argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */

  public double getDoubleValue( String arg, double defaultValue )
    throws IOException {

    return(getDoubleValue(arg, defaultValue, false));

  } // getDoubleValue( String arg, double defaultValue )


  /**
   * This method retrieves a double argument value from the
   * command line argument list. If a value is not found an
   * IOException is thrown.
   *
   * @param arg The command line argument name.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */

  public double getRequiredDoubleValue( String arg )
    throws IOException {

    return(getDoubleValue(arg, 0, true));

  } // getRequiredDoubleValue( String arg )


  /**
   * This method retrieves a string argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   * @param required The value is true if the arugment is required.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */
  private String getStringValue( String arg, String defaultValue,
      boolean required )
    throws IOException {

    String value = "";
    boolean argFoundText = false;
    boolean argFoundValue = false;

    checkForHelpArg();

    for (int i = 0; i < args.length; i++) {

      if (isArgMatch(args[i], arg)) {

        argFoundText = true;

        // A trailing argument throws at once, so a match always sets a value and the argFoundText
        // check below never fires.
        if (i >= args.length - 1)
          throw new IOException(getExceptionMessage(ERROR_MESSAGE_PREFIX + arg +
              " should be followed text."));

        // Taken verbatim even when it is another registered argument, so {"-desc","-f","5"} gives
        // "-f". Later lookups still find "-f", because matching does not consult
        // validParamIndexes.
        value = args[i + 1];
        argFoundValue = true;
        validParamIndexes.add(new Integer(i + 1));

      } // if ( isArgMatch( ...

    }

    if (required && !argFoundValue)
      throw new IOException( getExceptionMessage( arg +
          " argument was not found. This argument is required."));

    if (argFoundText && !argFoundValue)
      throw new IOException(getExceptionMessage(
          "You must follow " + arg + " with text."));

    if (argFoundValue)
      return value;
    else
      return(defaultValue);

  } // getStringValue( String arg, String defaultValue, booleab required )


  /**
   * This method retrieves a string argument value from the
   * command line argument list.
   *
   * @param arg The command line argument name.
   * @param defaultValue The default value of the argument.
   *
   * @return Returns the value of the argument, or defaultValue
   *         if not found in the argument list.
   *
   * @exception IOException If there is a problem.
   */
  public String getStringValue( String arg, String defaultValue )
    throws IOException {

    return(getStringValue( arg, defaultValue, false));

  } // getStringValue( String arg, String defaultValue )


  /**
   * This method retrieves a required string argument value from the
   * command line argument list. If a value is not found an
   * IOException is thrown.
   *
   * @param arg The command line argument name.
   *
   * @return Returns the value of the argument.
   *
   * @exception IOException If there is a problem.
   */
  public String getRequiredStringValue( String arg ) throws IOException {

    return(getStringValue( arg, "", true));

  } // getRequiredStringValue( String arg )


  /**
   * This method is used to determine whether or not the help
   * argument (helpArg) was used.
   *
   * @exception IOException If there is a problem.
   */
  private void checkForHelpArg()
    throws IOException {

    // With handleHelp off, the help argument is not looked for and no usage text is thrown.
    if (handleHelp) {

      for(int i = 0; i < args.length; i++) {
        // The usage text becomes the exception message, so callers show it through getMessage.
        if (isArgMatch(args[i], helpArg))
          throw new CmdLineHelpException( getArgumentUsage());
      }

    }

  } // checkForHelpArg()


  /**
   * This method formats the exception message so that the
   * text can be displayed properly on a text terminal or
   * in a GUI.
   *
   * @param errorMessage The error message being embedded
   * into the exception message.
   */
  private String getExceptionMessage( String errorMessage ) {

    // Returns the text unchanged; every lookup error text passes through here.
    return(errorMessage);

  } // getExceptionMessage( String errorMessage )


  /**
   * This sets the help argument used by the command line
   * processor. The user can set this to any valid command
   * line argument.
   *
   * @param helpArg The help argument
   */

  public void setHelpArg( String helpArg ) {

    this.helpArg = helpArg;

  } // setHelpArg


  /**
   * This gets the help argument used by the command line
   * processor.
   *
   * @return The return value is a string containing the help argument.
   */
  public String getHelpArg() {

    return(helpArg);

  } // getHelpArg()


  /**
   * Set the indicator that determines whether or not the help
   * argument is processed by the command line argument processor.
   *
   * @param handleHelp If true the help argument is processed,
   * otherwise it is not.
   */
  public void setHandleHelp( boolean handleHelp ) {

    this.handleHelp = handleHelp;

  } // setHandleHelp( boolean handleHelp)


  /**
   * Get the indicator that determines whether or not the help
   * argument is processed by the command line argument processor.
   *
   * @return The return value is true if the help argument is
   *         processed, otherwise it is not.
   */
  public boolean getHandleHelp() {

    return(handleHelp);

  } // getHandleHelp()


  /**
   * Returns the number of arguments currently held by this processor.
   *
   * @return Returns the number of arguments.
   */

  public int getArgCount() {

    // args is null until setArgs, addArgs or clearArgs has run.
    return(args.length);

  } // gelArgCount()


  /**
   * This method sets the output stream to be used by the methods
   * of this class.
   */
  public void setOutputStream( OutputStream os ) {

    // Each call wraps the stream in a new writer with the platform default charset. Since println
    // flushes every line, nothing is left pending in the replaced writer.
    bw = new BufferedWriter(new OutputStreamWriter(os));

  } // setOutputStream


  /**
   * This constructs the message information message to be written
   * out of this class.
   *
   * @param line The data to be written out of this class.
   *
   */
  public void iPrintln( String line )
    throws IOException {

    String[] lines = getLines(line);

    for (int i = 0; i < lines.length; i++)
      println(INFO_MSSG_PREFIX + lines[i]);

  } // iPrintln


  /**
   * This constructs the warning message to be written
   * out of this class.
   *
   * @param line The data to be written out of this class.
   *
   */
  public void wPrintln( String line )
    throws IOException {

    String[] lines = getLines(line);

    for (int i = 0; i < lines.length; i++)
      println(WARNING_MSSG_PREFIX + lines[i]);

  } // wPrintln


  /**
   * This constructs the error message to be written
   * out of this class.
   *
   * @param line The data to be written out of this class.
   *
   */
  public void ePrintln( String line )
    throws IOException {

    String[] lines = getLines(line);

    for (int i = 0; i < lines.length; i++)
      println(ERROR_MSSG_PREFIX + lines[i]);

  } // ePrintln


  /**
   * This method writes the argument across the output stream
   * (which was set previously).
   *
   * @param line  The data written across the output stream.
   *
   */
  protected synchronized void println( String line )
      throws IOException {

    // synchronized keeps a line, its line break and the flush together when several threads write.
    bw.write(line);
    bw.newLine();
    bw.flush();
    // Set for every line, the prompt included, and cleared only by resetDataSent.
    dataSent = true;

    // The prompt goes to the debug echo without a line break.
    if (line.compareTo(CMD_LINE_PROMPT) == 0)
      debugPrint(line);
    else
      debugPrintln(line);


  } // println



  /**
   * Write the text to System.out if debugging is enabled.
   *
   * @param text  The data to be written out.
   *
   */
  public void debugPrintln( String text ) {

    // Debug is static, so SetDebug turns the echo on or off for every instance.
    if (Debug)
      orgSystemOut.println(text);

  } // debugPrintln


  /**
   * Write the text to System.out if debugging is enabled.
   *
   * @param text  The data to be written out.
   *
   */
  public void debugPrint( String text ) {

    if (Debug)
      orgSystemOut.print(text);

  } // debugPrint


  /**
   * This method returns an array containing the lines
   * of a string. New lines of the string are indicated by
   * the "\r\n".
   *
   * @return  The lines.
   *
   * @param line method returns an array containing the lines
   * of a string.
   *
   */
  private String[] getLines( String line ) {

    // An empty string, or one made only of line breaks, gives no lines, so iPrintln, wPrintln and
    // ePrintln then write nothing.
    StringTokenizer strTok = new StringTokenizer( line, "\r\n");
    int lineCount = strTok.countTokens();

    String[] lines = new String[lineCount];

    for (int i = 0; i < lineCount; i++) {
      lines[i] = strTok.nextToken();
    }

    return(lines);

  } // getLines()


  /**
   * Implemented by subclasses to read the argument values from the
   * current argument list.
   */
  public abstract void loadAttributes() throws IOException;


  /**
   * This method resets the control variable that tracks whether or not
   * data has been written out by println().
   *
   */
  public void resetDataSent() {

     dataSent = false;

   } // resetDataSent


   /**
    * This method returns true if data has been written out by println()
    * since the last call to resetDataSent(), otherwise false is returned.
    *
    */
  public boolean hasDataBeenSent() {

      return(dataSent);

   } // hasDataBeenSent


  /**
   * This method writes the command prompt to the output stream.
   */
  protected void presentPrompt() throws IOException {

    // Written through println, so it also marks data as sent.
    if (displayPrompt)
      println(CMD_LINE_PROMPT);

 } // presentPropmpt


 /**
  * This method determines whether or not the command prompt will be
  * displayed on the destination device.
  *
  * @param displayPrompt Set to true if the prompt is to be displayed,
  * otherwise false is used.
  *
  */
 public void setDisplayPrompt( boolean displayPrompt ) {

   this.displayPrompt = displayPrompt;

 } // setDisplayPrompt


 /**
  * This method indicates whether or not the command prompt will be
  * displayed on the destination device.
  *
  * @return The return value is true if the prompt will be displayed,
  * otherwise the return value is false.
  *
  */
public boolean getDisplayPrompt() {

  return(displayPrompt);

} // getDisplayPrompt()

  /**
   * This method sets the debug value used to determine whether or not
   * the output lines are also echoed to the screen.
   *
   * @param _Debug Set to true if debug is to be turned on, otherwise
   * false is used to turned bug off.
   *
   */
  public static void SetDebug( boolean _Debug ) {

      Debug = _Debug;

   } // SetDebug( boolean _Debug )


   /*
    * Get the value of the Debug attribute.
    */
   public static boolean GetDebug() {

      return(Debug);

   } // GetDebug


   /**
    * Returns the current command line arguments.
    */
   public String[] getArgValues() {

     // The array itself is returned, so changes made by the caller alter the arguments held here.
     return(args);

   } // getArgvalues()



 } // class CommandLineProcessor
