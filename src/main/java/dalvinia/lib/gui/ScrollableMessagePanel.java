/*
 * Wraps a SelectableTextArea, editable or read-only as asked, in a scroll pane. append may be
 * called from any thread, because the change to the text is queued onto the Swing event thread.
 */
package dalvinia.lib.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A text area in a scroll pane, scrolled to the end as text is appended.
 */
public class ScrollableMessagePanel extends JPanel {
    private SelectableTextArea textArea;

    public ScrollableMessagePanel(int rows, int columns, boolean editable) {
        super(new BorderLayout());
        textArea = new SelectableTextArea(rows, columns);
        textArea.setEditable(editable);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    public void append(final String text) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.append(text);
                // Moving the caret to the document's length scrolls the view to the text just
                // appended.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        });
    }
}
