package dalvinia.mtightvnc;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * MouseKeyPlayer
 * 
 * Plays a recording of mouse and key events to the viewer.
 * 
 *
 */
public class MouseKeyPlayer implements Runnable {

	File recordingFile;
	volatile boolean playing;
	StringTokenizer strTok;
	long startPlayTime;
	VncViewer viewer;

	/**
	 * MouseKeyPlayer constructor.
	 * 
	 * Construct a MouseKeyPlayer with the passed in VncViewer.
	 * 
	 * @param viewer
	 */
	public MouseKeyPlayer(VncViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Set the script file for playback.
	 * @param playbackFile A File object with a valid playback file.
	 */
	public void setScriptFile(File playbackFile) {
		recordingFile = playbackFile;
	}

	/**
	 * Return the File object for the playback file. 
	 * @return A File.
	 */
	public File getPlaybackFile() {
		return recordingFile;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void stopPlayback() {
		playing = false;
	}

	/**
	 * Lines before START_RECORDING are ignored, because startPlayTime is -1 until then. Lines
	 * whose trimmed text starts with "#" are always skipped.
	 */
	private void processLine(String line) throws InterruptedException, IOException {
		// Allow comments.
		if (line.trim().startsWith("#")) return;
		strTok = new StringTokenizer(line, ",");
		if (strTok.countTokens()>0) {
			String element0 = strTok.nextToken();
			if ( element0.compareTo("START_RECORDING")==0) {
				startPlayTime = System.currentTimeMillis();
			}
			if (startPlayTime != -1) {
				if (element0.compareTo("MOUSEEVENT") == 0) {
					processMouseEvent();
				}
				if (element0.compareTo("KEYEVENT") == 0) {
					processKeyEvent();
				}
			}
		}
	}

	private void processMouseEvent() throws InterruptedException, IOException {
		int tokCount = strTok.countTokens();
		// A mouse line needs exactly six fields after the tag: offset ms, id, modifiers, x, y and
		// click count. Any other count is ignored.
		if (tokCount == 6) {
			// Get millis and create the event we are going to process
			int milliSeconds = Integer.parseInt(strTok.nextToken());
			int id = Integer.parseInt(strTok.nextToken());
			int modifiers = Integer.parseInt(strTok.nextToken());
			int x = Integer.parseInt(strTok.nextToken());
			int y = Integer.parseInt(strTok.nextToken());
			int clickCount = Integer.parseInt(strTok.nextToken());
			// Delay until the recorded time of the event
			long delayMilliSeconds = (startPlayTime+milliSeconds)-System.currentTimeMillis();
			if (delayMilliSeconds>0)
				Thread.sleep(delayMilliSeconds);
			// Write the event to the viewer
			MouseEvent mouseEvent = 
				new MouseEvent(viewer, id, (int) System.currentTimeMillis(), modifiers, x, y, clickCount, false);
			viewer.rfb.writePointerEvent(mouseEvent);
		}
	}

	private void processKeyEvent() throws InterruptedException, IOException {
		int tokCount = strTok.countTokens();
		// A key line needs exactly five fields after the tag. The last field is a character code,
		// not a character.
		if (tokCount == 5) {
			int milliSeconds = Integer.parseInt(strTok.nextToken());
			int id = Integer.parseInt(strTok.nextToken());
			int modifiers = Integer.parseInt(strTok.nextToken());
			int keyCode = Integer.parseInt(strTok.nextToken());
			char keyChar = (char) Integer.parseInt(strTok.nextToken());
			long delayMilliSeconds = (startPlayTime+milliSeconds)-System.currentTimeMillis();
			if (delayMilliSeconds>0)
				Thread.sleep(delayMilliSeconds);
			KeyEvent keyEvent = 
				new KeyEvent(viewer, id, (int) System.currentTimeMillis(), modifiers, keyCode , keyChar);
			viewer.rfb.writeKeyEvent(keyEvent);
		}
	}

	/**
	 * Local input is disabled while the script plays. stopPlayback is noticed only between lines,
	 * so a sleep already in progress finishes first.
	 */
	public void run() {
		playing = true;
		viewer.enableInput(false);
		startPlayTime = -1;
		// The reader is closed however the playback ends.
		try (BufferedReader br = new BufferedReader(new FileReader(recordingFile))) {
			while(playing) {
				String line = br.readLine();
				if (line == null) break;
				processLine(line);
			}
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			startPlayTime = -1;
			playing = false;
			// Input comes back only for an interactive session, so a view-only viewer stays
			// without input.
			if (viewer.options.viewOnly == false)
				viewer.enableInput(true);
		}
	}
}
