package dalvinia.lib.gui;

/**
 * A JFrame that shows status messages in a scrollable panel
 *
 */
public  class MessageFrame extends VisitPCJFrame implements StatusListener {
    private ScrollableMessagePanel scrollableMessagePanel = new ScrollableMessagePanel(24, 100, false);
    /**
     * Construct a <code>MessageFrame</code> with the specified <code>title</code>
     * and 'Exit' close operation.  The frame is then centered on the screen.
     * @param title The title to be place in the title bar of the dialog
     */
    public MessageFrame(String title) {
        super(title);
        getContentPane().add(scrollableMessagePanel);
        // Closing this frame ends the whole JVM, not just this window.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        // Centring needs the size computed by pack().
        UI.CenterOnScreen(this);
    }

    /**
     * Add a line of status information to the end of the status text area
     * @param line The line of status information to be added to the StatusFrame
     */
    public void println(String line) {
        // The newline is added here, so callers pass the text without one.
        scrollableMessagePanel.append(line + "\n");
    }


    /**
     * Print a line of persistent information.  In some situations column
     * based text frames would want to show this as a temporary message, however
     * as this is screen based it is shown persistant
     * @param line The line that is to be displayed
     */
    public void println_persistent(String line) {
        // The text area keeps every line anyway, so persistent lines need no separate handling.
        println(line);
    }


    /**
     * Add a debug message
     * @param message The debug message
     */
    public void debug(String message) {
        // The prefixes are padded to seven characters ("INFO:  ", "WARN:  ", "DEBUG: ", "ERROR:
        // "), so the messages line up.
        println("DEBUG: " + message);
    }


    /**
     * Add a information message
     * @param message The information message
     */
    public void info(String message) {
        println("INFO:  " + message);
    }

    /**
     * Add a warning message
     * @param message The warning message
     */
    public void warning(String message) {
        println("WARN:  " + message);
    }

    /**
     * Add a error message
     * @param message The error message
     */
    public void error(String message) {
        println("ERROR: " + message);
    }


}
