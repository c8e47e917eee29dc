package dalvinia.lib.gui.splash;

import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

import dalvinia.lib.io.FileIO;

/**
 * A single instance of a splash window driven by a progress file holding
 * the value and max value. There is a 250ms delay between polling for this file.
 */
public class SingleSplash 
	extends Splash 
	implements Runnable
{
	/**
	 * Shared by every process with the same home directory. Its presence means a splash is wanted.
	 * Line one holds the value and line two the max value.
	 */
	private static File ProgressFile =
		new File(System.getProperty("user.home"), ".Splash_instance_progress");
	private static volatile boolean ThreadRunning = false;
	/**
	 * Poll interval in milliseconds.
	 */
	private static int     PollPeriod = 250;
	private static boolean enableSplashWindow = true;

	public SingleSplash(ImageIcon imageIcon)
		throws SingleSplashException
	{
		super(imageIcon);

		// check to make sure this is a single instance request
		if (ProgressFile.isFile()) {
			// The file is still deleted before throwing, so the next attempt finds none.
			DeleteProgressFile(); // it might be the only one
			throw new SingleSplashException(ProgressFile + " file already exists.");
		}
		// register shutdown hook to remove ProgressFile
		Runtime.getRuntime().addShutdownHook(new SingleSplashShutdownThread(this));
		// Clears any leftover file so the window stays hidden until UpdateProgress writes a new
		// one.
		DeleteProgressFile(); // current one
		// fire off the heart beat thread
		Thread t = new Thread(this);
		// Daemon, so the polling thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public SingleSplash(String imageFilename)
		throws SingleSplashException
	{
		this(new ImageIcon(imageFilename));
	}

	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
	}

	public static void SetProgressFile(File progressF)
	{
		ProgressFile = progressF;
		DeleteProgressFile();
	}

	public static File GetProgressFile()
	{
		return ProgressFile;
	}

	public static void DeleteProgressFile()
	{
		ProgressFile.delete();
	}

	public static boolean GetRunning()
	{
		return ThreadRunning;
	}

	public void StopRunning()
	{
		ThreadRunning = false;
	}

	/**
	 * The Runnable that drives this SingleSplash objects run() method.
	 * Note this is used to monitor the SingleInstance splash progress file
	 * along with updating the window.
	 */
	public void run()
	{
		// Static flag, so StopRunning on any instance ends this loop. The window is disposed once
		// the loop exits.
		ThreadRunning = true;
		try {
			while (ThreadRunning) {
				Thread.sleep(PollPeriod);
				if (ProgressFile.isFile()) {
					if (enableSplashWindow && !isVisible()) {
						setVisible(true);
					}
					// Reread on every poll: writes closer together than the file system's time
					// granularity share one modification time, so it cannot tell them apart.
					try {
						String [] lines = FileIO.GetLines(ProgressFile.getAbsolutePath());
						// Fewer than two lines is skipped. A non-numeric line throws
						// NumberFormatException, which is not caught here and ends this
						// thread.
						if (lines.length >= 2) {
							int value = Integer.parseInt(lines[0]);
							int maxValue = Integer.parseInt(lines[1]);
							progressBar.setMaximum(maxValue);
							progressBar.setValue(value);
							
							// value > 0 keeps 0/0 from closing the window, e.g. 10/10 closes
							// it and 0/0 does not.
							if (value == maxValue && value > 0) {
								// auto close with 100% progress
								setVisible(false);
								DeleteProgressFile();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
  					// With no file, the window is hidden on every poll until one appears.
  					setVisible(false);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.dispose();
	}

	public static void UpdateProgress(int val, int maxVal)
		throws IOException
	{		
		String lines[] = new String [] { val + "", maxVal + "" };
		FileIO.SetLines(ProgressFile.getAbsolutePath(), lines);
	}

	public static void Close()
		throws IOException
	{		
		// 10 of 10 meets the auto close test in run().
		UpdateProgress(10, 10);
	}

	public static void SetEnabled(boolean _enableSplashWindow)
	{	
		enableSplashWindow = _enableSplashWindow;
	}

	/**
	 * A simple test for this class that writes progress updates
	 * to the progress file
	 */
	public static void main(String args[])
	{
		try {
			UpdateProgress(0, 0);
			Thread.sleep(2000);
			for (int i = 0; i <= 10; i++) {
				Thread.sleep(100);
				UpdateProgress(i, 10);
			}
			Thread.sleep(2000);
			for (int i = 0; i <= 10; i++) {
				Thread.sleep(100);
				UpdateProgress(i, 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
