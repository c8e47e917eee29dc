package dalvinia.lib.gui.splash;

/**
 * Please Refer SingleSplash.java & doc for details.
 */
public class SingleSplashException
	extends Exception
{
	/**
	 * Thrown when the progress file already exists at construction.
	 */
	public SingleSplashException(String message)
	{
		super(message);
	}
}
