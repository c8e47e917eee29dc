/*
 * Shows an image with a progress bar beneath it in a borderless window near the screen centre.
 * updateProgress rescales the bar, and a mouse press hides and disposes the window.
 */
package dalvinia.lib.gui.splash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * A splash window using a JWindow with an image on a JLabel and a JProgressBar.
 */
public class Splash extends JWindow
{
	/**
	 * Package-private so SingleSplash can set its range and value directly.
	 */
	JProgressBar progressBar = new JProgressBar(0, 100);

	public Splash(ImageIcon imageIcon)
	{
		JLabel l = new JLabel(imageIcon);
		getContentPane().add(l, BorderLayout.CENTER);
		getContentPane().add(progressBar, BorderLayout.SOUTH);

		pack();

		Dimension screenSize =
			Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = l.getPreferredSize();
		// Centres by the label's size only, so the bar's height pushes the window below true
		// centre. For a 1920x1080 screen and a 400x300 image, the corner lands at (760, 390).
		setLocation(screenSize.width / 2 - (labelSize.width / 2),
					screenSize.height / 2 - (labelSize.height / 2));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				setVisible(false);
				dispose();
			}
		});
	}

	public Splash(String imageFilename)
	{
		this(new ImageIcon(imageFilename));
	}

	public void updateProgress(int val, int maxVal)
	{
		// The maximum is set first because the bar clamps its value to the current range. With max
		// 5, setting 8 before raising max to 10 would leave 5.
		progressBar.setMaximum(maxVal);
		progressBar.setValue(val);
	}

	/**
	 * A simple test for this class that loads the window image
	 * from a local file
	 */
	public static void main(String args[])
	{
		Splash s = new Splash("C:\\eclipse\\mountain_stream.jpg");
		s.setVisible(true);
		try {
			for (int i = 0; i <= 10; i++) {
				Thread.sleep(100);
				s.updateProgress(i, 10);
			}
			s.setVisible(false);
			Thread.sleep(2000);
			s.setVisible(true);
			for (int i = 0; i <= 10; i++) {
				Thread.sleep(100);
				s.updateProgress(i, 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
