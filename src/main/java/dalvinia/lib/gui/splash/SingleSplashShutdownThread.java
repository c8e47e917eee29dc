package dalvinia.lib.gui.splash;

/**
 * Please Refer doc for SingleSplash.java as this is a helper class only
 */
class SingleSplashShutdownThread
	extends Thread
{	
	public SingleSplashShutdownThread()
	{
	}
	public SingleSplashShutdownThread(SingleSplash SS)
	{
	}
	/**
	 * Removes the shared progress file at JVM exit. The constructor argument is not kept.
	 */
	public void run()
	{
		SingleSplash.DeleteProgressFile();
	}
}
