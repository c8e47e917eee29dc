/*
 * Settings saved between runs: the chosen service index and the log file path; isValid needs a
 * non-negative index and a non-empty path.
 */
package service_manager;

import dalvinia.lib.io.SimpleConfig;

public class StartupManagerConfig
    extends SimpleConfig {
    public int selectedStartupService;
    public String logFile;

    public boolean isValid() {
        boolean valid = true;

        if (selectedStartupService < 0) {
            valid = false;
        }

        if ( (logFile == null) || (logFile.length() == 0)) {
            valid = false;
        }

        return valid;
    }

    public StartupManagerConfig() {
    }
}
