package dalvinia.mtightvnc;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Records the mouse and key events sent to the server as a script that MouseKeyPlayer plays:
 * a START_RECORDING line, then one line per event with its time in milliseconds from the start.
 */
class ScriptRecorder {

	private PrintWriter writer;
	private long startTime;

	ScriptRecorder(File scriptFile) throws IOException {
		writer = new PrintWriter(new FileWriter(scriptFile));
		writer.println("# VNC mouse and key script: MOUSEEVENT,ms,id,modifiers,x,y,clicks and KEYEVENT,ms,id,modifiers,keycode,char");
		writer.println("START_RECORDING");
		startTime = System.currentTimeMillis();
	}

	synchronized void record(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED
				|| e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
			writer.println("MOUSEEVENT," + (System.currentTimeMillis() - startTime) + "," + e.getID() + ","
					+ e.getModifiersEx() + "," + e.getX() + "," + e.getY() + "," + e.getClickCount());
		}
	}

	synchronized void record(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED) {
			writer.println("KEYEVENT," + (System.currentTimeMillis() - startTime) + "," + e.getID() + ","
					+ e.getModifiersEx() + "," + e.getKeyCode() + "," + (int) e.getKeyChar());
		}
	}

	synchronized void close() {
		writer.close();
	}
}
