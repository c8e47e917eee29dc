/*
 * Runs a player for a recorded VNC session. The constructor loads the saved settings and prepares
 * a dialog filled with them. runSessionPlayer shows that dialog, saves what the user chose, and
 * starts a PlaybackServer for the chosen file and port on its own thread. Messages go to a
 * MessageFrame through the shared UserOutput.
 */
package dalvinia.mtightvnc.sessionplayer;

import java.io.File;

import dalvinia.UserOutput;
import dalvinia.lib.gui.MessageFrame;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.mtightvnc.sessionplayer.gui.SessionPlayerDialog;

public class SessionPlayer {

    public static final String VNC_SESSION_PLAYER_CONFIG_FILE = "dalvinia.mtightvnc.sessionplayer.cfg";
    protected UserOutput uo = new UserOutput();
    private MessageFrame messageFrame;
    private SessionPlayerDialog sessionPlayerDialog;
    private SessionPlayerConfig sessionPlayerConfig;

    public SessionPlayer() {
        messageFrame = new MessageFrame("DalviNia (5.11) VNC Session player");
        uo.setUserOutputObject(messageFrame);
        sessionPlayerConfig = new SessionPlayerConfig();
        try {
            // A missing or unreadable config is ignored, which leaves the defaults of
            // SessionPlayerConfig in place; the info line is written only after a successful load.
            sessionPlayerConfig.load(VNC_SESSION_PLAYER_CONFIG_FILE);
            uo.info("Loaded previous config from " + SimpleConfig.GetConfigFile(VNC_SESSION_PLAYER_CONFIG_FILE, true));
        } catch (Exception e) {
        }
        sessionPlayerDialog = new SessionPlayerDialog(null, "VNC Session player", sessionPlayerConfig);
    }

    public void runSessionPlayer() {
        sessionPlayerDialog.setVisible(true);
        // Any choice other than OK ends the process here.
        if (!sessionPlayerDialog.isOkSelected()) {
            System.exit(0);
        }
        sessionPlayerConfig = sessionPlayerDialog.getConfig(sessionPlayerConfig);
        try {
            // A failed save is reported, but playback still starts.
            sessionPlayerConfig.save(VNC_SESSION_PLAYER_CONFIG_FILE);
        } catch (Exception e) {
            uo.error(e);
        }
        messageFrame.setVisible(true);
        try {
            PlaybackServer playbackServer = new PlaybackServer(uo, sessionPlayerConfig.sessionPlayerServerPort);
            playbackServer.setSessionFile(new File(sessionPlayerConfig.sessionFile));
            Thread t = new Thread(playbackServer);
            t.start();
        } catch (Exception e) {
            uo.error(e);
        }

    }

    public static void main(String[] arg) {
        SessionPlayer sessionPlayer = new SessionPlayer();
        sessionPlayer.runSessionPlayer();
    }
}
