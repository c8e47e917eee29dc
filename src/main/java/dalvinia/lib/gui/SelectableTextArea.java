package dalvinia.lib.gui;

import javax.swing.JTextArea;

/**
   A subclass of TextArea that keeps the selection highlighted even after
   a focus change.
*/

class SelectableTextArea extends JTextArea {
    public SelectableTextArea() {
        super();
    }


    public SelectableTextArea(int x, int y) {
        super(x, y);
    }


    public void moveCaretPosition(int pos) {
        super.moveCaretPosition(pos);
        // The selection stays highlighted after each caret move, even when another component has
        // focus.
        getCaret().setSelectionVisible(true);
    }
}
