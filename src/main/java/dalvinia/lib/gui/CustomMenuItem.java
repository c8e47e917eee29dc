package dalvinia.lib.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 * Class for a menuItem with an associated method that is executed when selcted.
 *
 *
 *
 */
public class CustomMenuItem implements ActionListener {

    /**
     * menu item instance
     */
    private JMenuItem menuItem;
    /**
     * object which carries the method. If, for example the menu item should cause
     * execution of the step Method of a CPU-instance, the corresponding CPU-
     * object must be passed.
     */
    private Object execObject;
    /**
     * name of the method which should be executed when the respective menu item
     * is selected.
     */
    private String execMethodName;

    /**
     * constructor; creates the menu item and stores the object and the name
     * of the method to be executed when the item is selected.
     */
    public CustomMenuItem(String menuText, Object execObject, String execMethodName) {
        menuItem = new JMenuItem(menuText);
        /**
         * place the menu text to the right of the icon.
         */
        menuItem.setHorizontalTextPosition(SwingConstants.RIGHT);


        /**
         * add this instance as action listener to this menu item, such that the
         * action listener method is called also for this instance.
         */
        menuItem.addActionListener(this);
        // Neither value is checked here; an invalid object or name only shows up when the item is
        // selected.
        setExecObject(execObject);
        setExecMethodName(execMethodName);
    }

    public void setMenuText(String menuText) {
        menuItem.setText(menuText);
    }

    public void setExecObject(Object execObject) {
        this.execObject = execObject;
    }

    /**
     * set name of method to be executed
     */
    public void setExecMethodName(String execMethodName) {
        this.execMethodName = execMethodName;
    }

    /**
     * @return menu text of menu item
     */
    public String getMenuText() {
        return menuItem.getText();
    }

    /**
     * @return object on which the method is run
     */
    public Object getExecObject() {
        return execObject;
    }

    /**
     * @return method name of class object to run
     */
    public String getExecMethodName() {
        return execMethodName;
    }

    /**
     * @return menu item (JMenuItem) of this instance
     */
    public JMenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * when item is selected, this method is called and the corresponding
     * method is execute
     * </p>Those methods, which are processed this way must have no arguments.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Class c;
        try {
            /**
             * get method from name.
             */
            c = execObject.getClass();
            // The method is looked up by name at every selection, so a later change of the object
            // or the name takes effect on the next click. Only a public method without parameters
            // is found, inherited ones included.
            Method execMethod = c.getMethod(execMethodName, null);
            /**
             * let the method run
             */
            execMethod.invoke(execObject, null);
        } catch (Exception ex) {
            // Every failure ends here: a null object, an unknown or non-public method, or an
            // exception thrown by the method itself. It is only printed; the user sees nothing and
            // the menu stays usable.
            ex.printStackTrace();
        }
    }
}
