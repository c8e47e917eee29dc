package dalvinia.lib.gui;

import javax.swing.ImageIcon;

import dalvinia.lib.gui.splash.Splash;
import dalvinia.lib.io.SimpleConfigHelper;

/**
 * The start-up splash: the logo of a distributable jar, shown while the first window is built.
 * Without such a logo nothing is shown.
 */
public class DalviNiaSplash {
    private static Splash DalviNiaSplashWindow;

    public static synchronized void ShowDalviNiaSplash() {
        if (DalviNiaSplashWindow != null) {
            return;
        }
        ImageIcon logo = new SimpleConfigHelper().getLogoImageIcon();
        if (logo == null) {
            return;
        }
        DalviNiaSplashWindow = new Splash(logo);
        DalviNiaSplashWindow.setVisible(true);
    }

    public static synchronized void HideDalviNiaSplash() {
        if (DalviNiaSplashWindow != null) {
            DalviNiaSplashWindow.setVisible(false);
            DalviNiaSplashWindow.dispose();
        }
    }
}
