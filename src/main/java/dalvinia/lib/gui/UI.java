package dalvinia.lib.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

/**
* General User Interface Utilities.  This currently handles centering a dialog in its parent and
* centering on the screen
*/
public class UI {
    public static final int VSPACE = 1;
    public static final int HSPACE = 1;


    /**
    * Center a Component on the screen
    * @param currentComponent The dialog to be positioned
    */
    public static void CenterOnScreen(Component currentComponent) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int dlgHeight = currentComponent.getSize().height;
        int dlgWidth = currentComponent.getSize().width;

        // Only the size used for the offset is clamped, so a window larger than the screen starts
        // at 0. For example, width 1200 on a 1024 screen gives x = 0.
        if (dlgHeight > screenSize.height) {
            dlgHeight = screenSize.height;
        }

        if (dlgWidth > screenSize.width) {
            dlgWidth = screenSize.width;
        }
        currentComponent.setLocation((screenSize.width - dlgWidth )/ 2, (screenSize.height - dlgHeight) / 2);
    }


    /**
    * Center a Component within its parent component
    * @param parentComponent The parent component
    * @param currentComponent The dialog to be positioned
    */
    public static void CenterInParent(Component parentComponent, Component currentComponent) {
        // For a top-level parent this location is in screen coordinates.
        Point parentComponentLocation = parentComponent.getLocation();
        Dimension parentComponentSize = parentComponent.getSize();
        int xPos = parentComponentSize.width /2 - currentComponent.getSize().width / 2 + parentComponentLocation.x;

        // Only the top and left are clamped. For example, a parent at x = 0 with width 200 and a
        // child of width 400 gives 100 - 200 + 0 = -100, which becomes 0.
        if (xPos < 0) {
            xPos = 0;
        }

        int yPos = parentComponentSize.height /2 - currentComponent.getSize().height / 2 + parentComponentLocation.y;

        if (yPos < 0) {
            yPos = 0;
        }
        currentComponent.setLocation(xPos, yPos);
    }


    /**
    * Get the first parent frame for the supplied component
    * @param orgComponent The component that is to be checked
    * @return The first frame component that is the parent of the supplied component or
    * NUll if no such frame exists.
    */
    public static Frame GetParentFrame(Component orgComponent) {
        Component component = orgComponent;

        // The search starts at the parent, so a Frame passed in is never returned itself. The
        // result is null when no ancestor is a Frame.
        do {
            component = component.getParent();

            if (component == null) {
                return null;
            }

        } while (!(component instanceof Frame));

        return (Frame)component;
    }
}
