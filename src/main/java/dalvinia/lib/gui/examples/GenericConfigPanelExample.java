/*
 * Shows a GenericConfigPanel for an ExampleConfig inside a GenericOKCancelDialog. test() builds
 * the panel, fills it with setConfig, sizes and centres the dialog, registers this object for
 * change and action events, shows it, reads the config back and exits the JVM. stateChanged()
 * applies the same groupAccess and heightList rules as the dialog example. actionPerformed() reads
 * the panel's config and hides the dialog.
 */
package dalvinia.lib.gui.examples;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalvinia.lib.gui.GenericConfigPanel;
import dalvinia.lib.gui.GenericOKCancelDialog;
import dalvinia.lib.gui.UI;

/**
 * An example to test the GenericConfigPanel class
 */
public class GenericConfigPanelExample implements ChangeListener, ActionListener
{
	GenericOKCancelDialog genericOKCancelDialog = 
		new GenericOKCancelDialog(null, "A dialog", true);
	GenericConfigPanel genericConfigPanel;
	
  /**
   * Disable derived attribute semantics example
   */
  public void stateChanged(ChangeEvent e) { 
    try {
    	if (e.getSource() == genericConfigPanel) {
    		System.out.println("setConfig() method just called");
    	}
      ExampleConfig config = (ExampleConfig)genericConfigPanel.getConfig();
      
      // disable group access username and password fields
      genericConfigPanel.enableField(4, config.groupAccess);
      // Same indexing as the dialog example: 4 and 5 depend on ExampleConfig's field order.
      genericConfigPanel.enableField(5, config.groupAccess);
      
      config.heightList = "LARGE";
      genericConfigPanel.updateView(config);
      
      System.out.println("CURRENT CONFIG STATE\n" + genericConfigPanel.getConfig());
    }
    catch (IllegalAccessException e1) {
    }
  }

	/**
	 * Handles action events from the panel. The result of getConfig is dropped, and the dialog is
	 * hidden whatever the action was.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			genericConfigPanel.getConfig();
		} catch (IllegalAccessException ex) {
		}
		genericOKCancelDialog.setVisible(false);
	}
  
  /**
   * main method as example entry point
   */
  public static final void main(String args[])
  {
    new GenericConfigPanelExample().test();
  }
  
  /**
   * main method
   */
  public void test()
  {
	  genericConfigPanel = new GenericConfigPanel();
	  genericOKCancelDialog.getContentPane().add(genericConfigPanel);
    ExampleConfig config = new ExampleConfig();
    
    try {
      genericConfigPanel.setConfig(config);
      // pack follows setConfig, so the size comes from the panel as setConfig left it. Centring
      // follows pack because it needs that final size.
      genericOKCancelDialog.pack();
      UI.CenterOnScreen(genericOKCancelDialog);
      genericConfigPanel.addChangeListener(this);
      genericConfigPanel.addActionListener(this);
      genericOKCancelDialog.setVisible(true);
      config = (ExampleConfig)genericConfigPanel.getConfig(config);
    } catch (Exception e) {
      e.printStackTrace();
    }

      // Ends the JVM explicitly, since Swing's event thread can keep it alive after the dialog
      // closes.
      System.exit(0);
  }
}
