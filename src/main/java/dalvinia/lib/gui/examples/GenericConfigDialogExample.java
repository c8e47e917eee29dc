/*
 * Drives a GenericConfigDialog with an ExampleConfig: main() loads the config into the dialog,
 * listens for its changes, shows it and reads the values back. stateChanged() toggles two fields
 * from groupAccess on each change, forces heightList to LARGE and prints the config.
 */
package dalvinia.lib.gui.examples;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import dalvinia.lib.gui.GenericConfigDialog;

/**
 * An example to test the GenericConfigDialog class
 */
public class GenericConfigDialogExample implements ChangeListener
{
	private GenericConfigDialog genericConfigDialog;
	
  /**
   * main method as example entry point
   */
  public static final void main(String args[])
  {
    new GenericConfigDialogExample().main();
  }

  /**
   * Disable derived attribute semantics example
   */
  public void stateChanged(ChangeEvent e) { 
    try {
    	if (e.getSource() == genericConfigDialog) {
    		System.out.println("setConfig() method just called");
    	}
      ExampleConfig config = (ExampleConfig)genericConfigDialog.getConfig();
      
      // disable group access username and password fields
      genericConfigDialog.enableField(4, config.groupAccess);
      // 4 and 5 match groupUsername and groupPassword only if ExampleConfig's fields count from
      // zero in declaration order, so reordering them changes which controls follow groupAccess.
      genericConfigDialog.enableField(5, config.groupAccess);
      
      config.heightList = "LARGE";
      // Every change event rewrites heightList, so any choice made for it becomes LARGE again.
      genericConfigDialog.updateView(config);
      
      System.out.println("CURRENT CONFIG STATE\n" + genericConfigDialog.getConfig());
    }
    catch (IllegalAccessException e1) {
    }
  }
  
  /**
   * main method
   */
  public void main()
  {
	  genericConfigDialog = new GenericConfigDialog();
    ExampleConfig config = new ExampleConfig();

    try {
    	genericConfigDialog.setConfig(config);
    	// Added after setConfig, so events raised during that setConfig call do not reach
    	// stateChanged.
    	genericConfigDialog.addChangeListener(this);
    	genericConfigDialog.setVisible(true);
      config = (ExampleConfig)genericConfigDialog.getConfig(config);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
