/*
 * Opens a launcher window where the user picks one program from radio buttons grouped under source
 * clients, destination clients, server and administration. All the buttons share one ButtonGroup,
 * so only one is selected at a time. The Run button builds an argument list, starting with the
 * config password when one is set, and starts the chosen main class through RunJava. The
 * distributable-jar option runs DistJarFactory on a new thread instead. Standalone mode asks for a
 * password first and hides the server and administration panels, and closing the window ends the
 * JVM.
 */
package dalvinia.launcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import dalvinia.distjar.DistJarFactory;
import dalvinia.lib.gui.LookAndFeelFrame;
import dalvinia.lib.gui.RowPane;
import dalvinia.lib.gui.UI;
import dalvinia.lib.io.SimpleConfigHelper;

public class LauncherFrame extends LookAndFeelFrame implements ActionListener,
		WindowListener {
	private JPanel mainPanel = new JPanel();

	private JPanel sourcePanel = new JPanel();

	private RowPane sourceRowPane = new RowPane();

	private JPanel destinationPanel = new JPanel();

	private RowPane destinationRowPane = new RowPane();

	private JPanel serverPanel = new JPanel();

	private RowPane serverRowPane = new RowPane();

	private JPanel adminPanel = new JPanel();

	private RowPane adminRowPane = new RowPane();

	private JRadioButton startServerButton = new JRadioButton("Server");

	private JRadioButton destVNCButton = new JRadioButton("VNC");

	private JRadioButton destFileXferButton = new JRadioButton("File Transfer");

	private JRadioButton destPortForwardButton = new JRadioButton(
			"Port Forward");

	private JRadioButton srcVNCButton = new JRadioButton("VNC/File Transfer");

	private JRadioButton srcPortForwardButton = new JRadioButton(
			"Port Forward");

	private JRadioButton vncClientButton = new JRadioButton("VNC");

	private JRadioButton startupManagerButton = new JRadioButton("Startup Manager");

	private JRadioButton vncSessionPlayerButton = new JRadioButton(
			"VNC Session Player");

	private JRadioButton createDistJarFilesButton = new JRadioButton(
			"Create Distributable Jar Files");

	private JRadioButton startWebServerButton = new JRadioButton("Start web server");

	/**
	 * Holds every radio button, including those in panels not shown in standalone mode, so exactly
	 * one option is selected.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();

	private JButton launchButton = new JButton("Run");

	/**
	 * Stays empty unless standalone mode sets it. While it is empty, no password arguments are
	 * passed to launched programs.
	 */
	private String configPassword = "";

	/**
	 * Created once per frame and used by the jar-creation option.
	 */
	private DistJarFactory distJarFactory;

	/**
	 * Builds and lays out the panels, selects the default option, and then sizes and centers the
	 * window.
	 */
	public LauncherFrame(boolean standalone) {
		super(null, "DalviNia (V5.11) Launcher");
		addWindowListener(this);
		distJarFactory = new DistJarFactory();
		if (standalone) {
			// When the prompt returns null, the process exits before any panel is built.
			configPassword = SimpleConfigHelper.GetPassword(true, this);
			if (configPassword == null) {
				System.exit(0);
			}
		}
		sourcePanel.setBorder(BorderFactory
				.createTitledBorder("Source Clients"));
		sourceRowPane.add(srcVNCButton);
		sourceRowPane.add(vncClientButton);
		sourceRowPane.add(srcPortForwardButton);
		sourcePanel.add(sourceRowPane);
		mainPanel.add(sourcePanel);

		destinationPanel.setBorder(BorderFactory
				.createTitledBorder("Destination Clients"));
		destinationRowPane.add(destVNCButton);
		destinationRowPane.add(destFileXferButton);
		destinationRowPane.add(destPortForwardButton);
		destinationPanel.add(destinationRowPane);
		mainPanel.add(destinationPanel);

		serverPanel.setBorder(BorderFactory.createTitledBorder("Server"));
		serverRowPane.add(startServerButton);
		serverPanel.add(serverRowPane);
		// In standalone mode only the source and destination choices are shown.
		if (!standalone) {
			mainPanel.add(serverPanel);
		}

		adminPanel.setBorder(BorderFactory.createTitledBorder("Administration"));
		adminRowPane.add(startupManagerButton);
		adminRowPane.add(vncSessionPlayerButton);
		adminRowPane.add(createDistJarFilesButton);
		adminRowPane.add(startWebServerButton);
		adminPanel.add(adminRowPane);
		if (!standalone) {
			mainPanel.add(adminPanel);
		}

		// The VNC/File Transfer source client is selected by default, so Run always has a choice
		// that can be seen.
		srcVNCButton.setSelected(true);

		buttonGroup.add(srcVNCButton);
		buttonGroup.add(vncClientButton);
		buttonGroup.add(srcPortForwardButton);
		buttonGroup.add(destVNCButton);
		buttonGroup.add(destFileXferButton);
		buttonGroup.add(destPortForwardButton);
		buttonGroup.add(startServerButton);
		buttonGroup.add(startupManagerButton);
		buttonGroup.add(vncSessionPlayerButton);
		buttonGroup.add(createDistJarFilesButton);
		buttonGroup.add(startWebServerButton);

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		getContentPane().add(mainPanel, BorderLayout.NORTH);

		// The inherited button panel is emptied so that Run is its only button.
		getButtonPanel().removeAll();
		getButtonPanel().add(launchButton);
		launchButton.addActionListener(this);
		setMinimumSize(new Dimension(300, 300));
		pack();
		UI.CenterOnScreen(this);
	}

	/**
	 * Switches the inherited controls through enableControl and then every option and the Run
	 * button.
	 */
	public void enableInput(boolean enable) {
		enableControl(enable);

		srcVNCButton.setEnabled(enable);

		vncClientButton.setEnabled(enable);

		srcPortForwardButton.setEnabled(enable);

		destVNCButton.setEnabled(enable);

		destFileXferButton.setEnabled(enable);

		destPortForwardButton.setEnabled(enable);

		startServerButton.setEnabled(enable);

		vncSessionPlayerButton.setEnabled(enable);

		createDistJarFilesButton.setEnabled(enable);

		startWebServerButton.setEnabled(enable);

		launchButton.setEnabled(enable);
		
		startupManagerButton.setEnabled(enable);
	}

	/**
	 * Converts each element with toString, in order. For example, ["--gui", 5] becomes {"--gui",
	 * "5"}. A null element throws.
	 */
	public static String[] ToArray(Vector v) {
		String[] array = new String[v.size()];
		int index = 0;
		for (Object o : v) {
			array[index] = o.toString();
			index++;
		}
		return array;
	}

	/**
	 * The argument list is rebuilt on every event, so the password pair always comes first and no
	 * flags from earlier launches carry over.
	 */
	public void actionPerformed(ActionEvent e) {
		Vector args = new Vector();
		if (configPassword != null && configPassword.length() > 0) {
			args.add("--config_password");
			args.add(configPassword);
		}
		try {
			// Look-and-feel combo box events go to the inherited handler. Only the Run button
			// launches anything.
			if (e.getSource() == lookAndFeelComboBox) {

				super.actionPerformed(e);
			} else if (e.getSource() == launchButton) {
				if (startServerButton.isSelected()) {
					args.add("--gui");
					RunJava runJava = new RunJava("dalvinia.server.Server",
							ToArray(args));
					runJava.startJava(false);
				} else if (destVNCButton.isSelected()) {
					args.add("--gui");
					RunJava runJava = new RunJava(
							"dalvinia.destclient.VNCDestClient", ToArray(args));
					runJava.startJava(false);
				} else if (destFileXferButton.isSelected()) {
					args.add("--gui");
					RunJava runJava = new RunJava(
							"dalvinia.filetransfer.dest.FileTransferClient",
							ToArray(args));
					runJava.startJava(false);
				} else if (destPortForwardButton.isSelected()) {
					args.add("--gui");
					RunJava runJava = new RunJava(
							"dalvinia.destclient.GenericDestClient", ToArray(args));
					runJava.startJava(false);
				} else if (srcVNCButton.isSelected()) {
					args.add("--gui");
					// The source VNC choice and the plain VNC client start the same class and
					// differ only in which panel flag they add.
					args.add("--show_remote_vnc_panel");
					RunJava runJava = new RunJava(
							"dalvinia.srcclient.VNCSrcClient", ToArray(args));
					runJava.startJava(false);
				} else if (srcPortForwardButton.isSelected()) {
					args.add("--gui");
					RunJava runJava = new RunJava(
							"dalvinia.srcclient.GenericSrcClient", ToArray(args));
					runJava.startJava(false);
				} else if (vncClientButton.isSelected()) {
					args.add("--gui");
					args.add("--show_local_vnc_panel");
					RunJava runJava = new RunJava(
							"dalvinia.srcclient.VNCSrcClient", ToArray(args));
					runJava.startJava(false);
				} else if (vncSessionPlayerButton.isSelected()) {
					RunJava runJava = new RunJava(
							"dalvinia.mtightvnc.sessionplayer.SessionPlayer",
							ToArray(args));
					runJava.startJava(false);
				} else if (createDistJarFilesButton.isSelected()) {
					// Creating the jars runs on its own thread and receives the frame, so the
					// event thread returns at once.
					class TRunner extends Thread {
						private LauncherFrame launcherFrame;

						public TRunner(LauncherFrame launcherFrame) {
							this.launcherFrame = launcherFrame;
						}

						public void run() {
							distJarFactory
									.createDistributableJarFiles(launcherFrame);
						}
					}
					new TRunner(this).start();
				} else if (startWebServerButton.isSelected()) {				
					args.add("--gui");
					RunJava runJava = new RunJava("dalvinia.webserver.Main",
							ToArray(args));
					runJava.startJava(false);
				} else if (startupManagerButton.isSelected()) {
					RunJava runJava = new RunJava(
							"dalvinia.startupmanager.DalviNiaStartupManager",
							ToArray(args));
					runJava.startJava(false);
				}
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Both close events end the whole JVM, not just this window.
	 */
	public void windowClosed(WindowEvent e) {
		System.exit(0);
	}

	public void windowClosing(WindowEvent e) {
		System.exit(0);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * The "--standalone" flag is matched without regard to case and can appear anywhere among the
	 * arguments.
	 */
	public static void main(String[] args) {
		boolean standalone = false;
		for (String arg : args) {
			if (arg.toLowerCase().equals("--standalone")) {
				standalone = true;
			}
		}
		LauncherFrame launcherFrame = new LauncherFrame(standalone);
		launcherFrame.setVisible(true);
	}

}
