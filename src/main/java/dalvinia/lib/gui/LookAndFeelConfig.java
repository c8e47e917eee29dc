package dalvinia.lib.gui;

import java.io.Serializable;

import javax.swing.UIManager;

import dalvinia.lib.io.SimpleConfig;

/**
 * A little class to store the look and feel settings that the user has selected
 *
 */
public class LookAndFeelConfig extends SimpleConfig implements Serializable {
    /**
     * The index of the look and feel that the user has selected
     */
    public int lookAndFeelIndex;
     
    /**
     * True if the look and feel index refers to an installed look and feel
     * @return True if the look and feel index refers to an installed look and feel
     */
    public boolean isValid() {
        // The index is checked against the installed list at call time. A saved index can
        // therefore go out of range if fewer look and feels are installed later.
        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        
        if (
            (lookAndFeelIndex < 0 )
            | (lookAndFeelIndex >= lookAndFeels.length)
        ) {
            return false;
        } else {
            return true;
        }
    }
}
