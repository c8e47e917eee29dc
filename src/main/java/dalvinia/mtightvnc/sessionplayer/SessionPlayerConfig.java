/*
 * Holds the session player's settings, the recording path and the playback port, and accepts them
 * only when the path names an existing file and the port lies in 1..65535.
 */
package dalvinia.mtightvnc.sessionplayer;

import java.io.File;
import java.io.Serializable;

import dalvinia.lib.io.SimpleConfig;

public class SessionPlayerConfig extends SimpleConfig implements Serializable {

    public String sessionFile = "";
    public int sessionPlayerServerPort = 21500;

    @Override
    public boolean isValid() {
        if (sessionFile == null || sessionFile.length() == 0) {
            return false;
        }

        File f;
        f = new File(sessionFile);
        if (!f.exists()) {
            return false;
        }

        if (sessionPlayerServerPort < 1 || sessionPlayerServerPort > 65535) {
            return false;
        }

        return true;
    }
}
