package dalvinia.lib.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field holding a file name, with a button beside it that opens a file chooser.
 */
public class FilePanel extends JPanel implements ActionListener {
    private JTextField fileField = new JTextField(20);
    private JButton browseButton = new JButton("...");
    private boolean openDialog = true;
    private boolean dirSelection;

    public FilePanel() {
        super(new BorderLayout());
        add(fileField, BorderLayout.CENTER);
        add(browseButton, BorderLayout.EAST);
        browseButton.addActionListener(this);
    }

    public void setSelectedFile(String file) {
        fileField.setText(file);
    }

    public String getSelectedFile() {
        return fileField.getText();
    }

    /**
     * @param openDialog true for an open dialog, false for a save dialog
     */
    public void setOpenDialog(boolean openDialog) {
        this.openDialog = openDialog;
    }

    /**
     * The chooser selects folders instead of files
     */
    public void setDirSelection() {
        dirSelection = true;
    }

    /**
     * The listener is told when Enter is pressed in the field or a file is chosen
     */
    public void addActionListener(ActionListener actionListener) {
        fileField.addActionListener(actionListener);
    }

    public void addKeyListener(KeyListener keyListener) {
        fileField.addKeyListener(keyListener);
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);
        fileField.setToolTipText(text);
        browseButton.setToolTipText(text);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fileField.setEnabled(enabled);
        browseButton.setEnabled(enabled);
    }

    public void setBackground(java.awt.Color color) {
        super.setBackground(color);
        if (fileField != null) {
            fileField.setBackground(color);
        }
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser fileChooser = new JFileChooser();
        if (dirSelection) {
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (getSelectedFile().length() > 0) {
            fileChooser.setSelectedFile(new File(getSelectedFile()));
        }
        int result = openDialog ? fileChooser.showOpenDialog(this) : fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            setSelectedFile(fileChooser.getSelectedFile().getAbsolutePath());
            fileField.postActionEvent();
        }
    }
}
