package dalvinia.mtightvnc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import dalvinia.UserOutput;
import dalvinia.lib.gui.PasswordJDialog;
import dalvinia.lib.gui.StatusListener;
import dalvinia.lib.gui.UI;

/**
 * A VNC viewer that lays itself out in a panel the caller gives: the button panel, and below it the
 * remote desktop in a scroll pane. The arguments are name/value pairs: HOST, PORT (5900 when
 * absent), PASSWORD (asked for when the server wants one and none is given) and the option names
 * of OptionsPanel.ParameterNames. init() and start() run the session on a thread of its own.
 */
public class VncViewer extends Component implements Runnable, WindowListener {

	String host;
	int port = 5900;
	String password;

	OptionsPanel options = new OptionsPanel();
	private OptionsDialog optionsDialog;
	RfbProtocol rfb;
	VncCanvas vc;
	ButtonPanel buttonPanel;
	ClipboardFrame clipboard;
	volatile ScriptRecorder scriptRecorder;
	volatile SessionRecorder sessionRecorder;
	/** The last cut text the server sent. */
	volatile String remoteCutText = "";
	RateCalculator txRate = new RateCalculator();
	RateCalculator rxRate = new RateCalculator();

	private JPanel vncPanel;
	private boolean frameResize;
	private Thread rfbThread;
	private volatile boolean closing;
	private Vector<StatusListener> statusListeners = new Vector<StatusListener>();
	private Vector<VncViewerListener> connectListeners = new Vector<VncViewerListener>();
	private UserOutput uo = new UserOutput();

	public VncViewer(String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equalsIgnoreCase("HOST"))
				host = args[i + 1];
			else if (args[i].equalsIgnoreCase("PORT"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equalsIgnoreCase("PASSWORD"))
				password = args[i + 1];
		}
		options.setValues(args);
	}

	public void setVncPanel(JPanel vncPanel) {
		this.vncPanel = vncPanel;
	}

	/**
	 * The options dialog. Before init() it chooses the options the session starts with; during the
	 * session the button panel applies what it chooses.
	 */
	public OptionsDialog getOptionsDialog() {
		if (optionsDialog == null)
			optionsDialog = new OptionsDialog(vncPanel == null ? null : UI.GetParentFrame(vncPanel), options);
		return optionsDialog;
	}

	/**
	 * When enabled, the frame holding the panel is fitted to the remote desktop on connecting.
	 */
	public void enableFrameResize(boolean frameResize) {
		this.frameResize = frameResize;
	}

	public void addStatusListener(StatusListener statusListener) {
		statusListeners.add(statusListener);
	}

	public void addConnectListener(VncViewerListener vncViewerListener) {
		connectListeners.add(vncViewerListener);
	}

	public void init() {
		rfbThread = new Thread(this, "VNC viewer " + host + ":" + port);
		showMessage("Connecting to " + host + ":" + port + " ...");
	}

	public void start() {
		if (rfbThread == null)
			init();
		rfbThread.start();
	}

	/**
	 * Ends the session: closing the socket ends the session thread.
	 */
	public void disconnect() {
		closing = true;
		if (rfb != null)
			rfb.close();
	}

	public void run() {
		try {
			info("Connecting to " + host + ":" + port);
			rfb = new RfbProtocol(this, host, port, txRate, rxRate);
			rfb.negotiateVersion();
			int security = rfb.negotiateSecurity();
			if (security == RfbProtocol.SecurityVncAuth) {
				if (password == null || password.length() == 0)
					password = askPassword();
				if (password == null)
					throw new IOException("No password given");
				rfb.authenticateVnc(password);
			}
			rfb.readSecurityResult(security);
			rfb.initialise(options.shareDesktop);
			info("Connected to " + rfb.desktopName + " at " + host + ":" + port + " (RFB 3." + rfb.clientMinor + ", "
					+ rfb.framebufferWidth + "x" + rfb.framebufferHeight + ")");
			SwingUtilities.invokeAndWait(() -> showDesktop());
			for (VncViewerListener listener : connectListeners)
				listener.connected(host, port, rfb.desktopName, password, options.getValues());
			vc.processServerMessages();
		}
		catch (Exception e) {
			if (!closing) {
				String reason = e instanceof EOFException ? "the server closed the connection" : e.getMessage();
				if (e.getCause() != null)
					reason = e.getCause().toString();
				error("VNC session with " + host + ":" + port + " ended: " + reason);
				showMessage("Disconnected: " + reason);
			}
		}
		finally {
			stopScriptRecording();
			stopSessionRecording();
			if (rfb != null)
				rfb.close();
			if (clipboard != null)
				clipboard.dispose();
			for (VncViewerListener listener : connectListeners)
				listener.disconnected();
		}
	}

	private String askPassword() throws Exception {
		PasswordJDialog passwordDialog = new PasswordJDialog(vncPanel == null ? null : UI.GetParentFrame(vncPanel),
				"VNC Authentication", "Password for " + host + ":" + port);
		passwordDialog.setVisible(true);
		return passwordDialog.getPassword();
	}

	private void showMessage(String message) {
		if (vncPanel == null)
			return;
		SwingUtilities.invokeLater(() -> {
			vncPanel.removeAll();
			vncPanel.add(new JLabel(message, JLabel.CENTER));
			vncPanel.revalidate();
			vncPanel.repaint();
		});
	}

	/**
	 * Lays the panel out as component 0 the button panel, component 1 a scroll pane whose view is a
	 * panel holding only the desktop canvas, and names the tab or frame after the desktop.
	 */
	private void showDesktop() {
		vc = new VncCanvas(this, rfb);
		buttonPanel = new ButtonPanel(this);
		txRate.setButtonPanel(buttonPanel);
		rxRate.setButtonPanel(buttonPanel);
		clipboard = new ClipboardFrame(this);
		enableInput(!options.viewOnly);
		options.setConnected(true);
		if (vncPanel == null)
			return;
		JPanel desktopPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		desktopPanel.add(vc);
		vncPanel.removeAll();
		vncPanel.setLayout(new BorderLayout());
		vncPanel.add(buttonPanel, BorderLayout.NORTH);
		vncPanel.add(new JScrollPane(desktopPanel), BorderLayout.CENTER);
		vncPanel.revalidate();

		JTabbedPane tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, vncPanel);
		Frame frame = UI.GetParentFrame(vncPanel);
		if (tabbedPane != null && tabbedPane.indexOfComponent(vncPanel) >= 0)
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(vncPanel), rfb.desktopName);
		else if (frame != null)
			frame.setTitle(rfb.desktopName);
		if (frameResize && frame != null) {
			frame.pack();
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setSize(Math.min(frame.getWidth(), screen.width), Math.min(frame.getHeight(), screen.height));
		}
		vc.requestFocusInWindow();
	}

	/**
	 * Sends the options chosen in a running session: encodings now, the pixel format with the next
	 * update request. View only and the cursor take effect at once.
	 */
	void applyOptions() {
		if (rfb == null || vc == null)
			return;
		try {
			rfb.writeSetEncodings(options);
			if (options.restrictedColors != (rfb.bytesPerPixel == 1)) {
				vc.formatChangePending = true;
				rfb.refresh();
			}
		}
		catch (IOException e) {
			error("Sending the options failed: " + e.getMessage());
		}
		enableInput(!options.viewOnly);
		vc.updateCursor();
	}

	/**
	 * Whether the desktop sends the local mouse and keys to the server.
	 */
	void enableInput(boolean enable) {
		if (vc != null)
			vc.inputEnabled = enable;
	}

	/**
	 * Sends text as the remote cut text.
	 */
	void setCutText(String text) {
		try {
			rfb.writeClientCutText(text);
		}
		catch (IOException e) {
			error("Sending the cut text failed: " + e.getMessage());
		}
	}

	void serverCutText(String text) {
		remoteCutText = text;
		SwingUtilities.invokeLater(() -> clipboard.setCutText(text));
	}

	void startScriptRecording(File file) throws IOException {
		scriptRecorder = new ScriptRecorder(file);
		info("Recording the script to " + file);
	}

	void stopScriptRecording() {
		ScriptRecorder recorder = scriptRecorder;
		scriptRecorder = null;
		if (recorder != null)
			recorder.close();
	}

	void startSessionRecording(File file) throws IOException {
		sessionRecorder = new SessionRecorder(this, vc, file);
		info("Recording the session to " + file);
	}

	void stopSessionRecording() {
		SessionRecorder recorder = sessionRecorder;
		sessionRecorder = null;
		if (recorder != null)
			recorder.close();
	}

	void info(String message) {
		if (statusListeners.isEmpty())
			uo.info(message);
		for (StatusListener listener : statusListeners)
			listener.info(message);
	}

	void error(String message) {
		if (statusListeners.isEmpty())
			uo.error(message);
		for (StatusListener listener : statusListeners)
			listener.error(message);
	}

	public void windowClosing(WindowEvent e) {
		disconnect();
	}

	public void windowOpened(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }
}
