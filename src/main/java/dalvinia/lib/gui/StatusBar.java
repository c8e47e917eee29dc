package dalvinia.lib.gui;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A one-line status bar showing the last message it was given.
 */
public class StatusBar extends JLabel implements StatusListener {
    public StatusBar() {
        super(" ");
        setBorder(BorderFactory.createLoweredBevelBorder());
    }

    public void println(final String line) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // An empty label would shrink to nothing, so a blank line keeps one space.
                setText(line == null || line.length() == 0 ? " " : line);
                setToolTipText(line);
            }
        });
    }

    public void println_persistent(String line) {
        println(line);
    }

    public void debug(String message) {
        println("DEBUG: " + message);
    }

    public void info(String message) {
        println("INFO:  " + message);
    }

    public void warning(String message) {
        println("WARN:  " + message);
    }

    public void error(String message) {
        println("ERROR: " + message);
    }
}
