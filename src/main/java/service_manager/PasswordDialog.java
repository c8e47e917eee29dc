/*
 * Collects a password for a fixed, read-only username and reports whether the user confirmed it.
 * The constructor lays out two label and field rows on a GridBagLayout grid with the OK/Cancel
 * panel beneath. Events from both the password field and that panel go to actionPerformed, which
 * hides the dialog. Callers then read isOkSelected and getPassword, as main does before exiting
 * with 0 on OK and -1 otherwise.
 */
package service_manager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import dalvinia.lib.gui.OKCancelButtonPanel;
import dalvinia.lib.gui.UI;
import dalvinia.lib.gui.VisitPCJDialog;

/**
 * Creates a simple login dialog.
 */

public class PasswordDialog
    extends VisitPCJDialog
    implements ActionListener {
    OKCancelButtonPanel okCancelButtonPanel;
    JTextField usernameField = new JTextField(20);
    JPasswordField passwordField = new JPasswordField(20);
    /**
     * GridBagLayout copies the constraints on each add, so this one object is moved from cell to
     * cell, and the insets and fill set once apply to all four cells.
     */
    GridBagConstraints constraints = new GridBagConstraints();

    /**
   * Test harness for the dialog; prints the entered password when OK is selected.
   *
   * @param args String[]
   */
  public static void main(String[] args) {

      // With no arguments the name is root and the password field starts empty; a second argument
      // prefills it.
      String username = "root";
      String password = null;

      if (args.length > 0) {
          username = args[0];
      }
      if (args.length > 1) {
          password = args[1];
      }

      PasswordDialog pd = new PasswordDialog(null, username, password);

      pd.setVisible(true);

      if (pd.isOkSelected()) {
          System.out.println(pd.getPassword());
          System.exit(0);
      }

      System.exit(-1);

  }

    public PasswordDialog(JFrame f, String username, String password) {
        super(f, "Service Authorisation", true);

        constraints.insets = new Insets(5, 5, 5, 5);

        okCancelButtonPanel = new OKCancelButtonPanel();

        JPanel panel = new JPanel(new GridBagLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;

        panel.add(new JLabel("Username"), constraints);
        constraints.gridx = 1;
        panel.add(usernameField, constraints);

        usernameField.setText(username);
        // The name is shown but cannot be changed, so only the password is collected.
        usernameField.setEditable(false);

        constraints.gridx = 0;
        constraints.gridy = 1;

        panel.add(new JLabel("Password"), constraints);
        constraints.gridx = 1;
        panel.add(passwordField, constraints);

        // Null or empty leaves the field blank.
        if ( (password != null) && (password.length() > 0)) {
            passwordField.setText(password);
        }

        passwordField.addActionListener(this);
        // Ok and Cancel are handled there too.
        okCancelButtonPanel.addActionListener(this);

        getContentPane().add(panel, BorderLayout.CENTER);

        getContentPane().add(okCancelButtonPanel, BorderLayout.SOUTH);

        pack();

        UI.CenterOnScreen(this);

        passwordField.requestFocus();

    }

    public String getPassword() {
        // JPasswordField hands back a char array, which is turned into a String here.
        return new String(passwordField.getPassword());
    }

    public boolean isOkSelected() {
        return okCancelButtonPanel.isOkSelected();
    }

    public void actionPerformed(ActionEvent e) {
        // Pressing Enter in the password field counts as OK, so OK is recorded on the panel before
        // the dialog hides.
        if (e.getSource() == passwordField) {
            okCancelButtonPanel.selectOKButton();
            setVisible(false);
        }
        else {
            // The panel has recorded which button was pressed; either one closes the dialog.
            setVisible(false);
        }
    }
}
