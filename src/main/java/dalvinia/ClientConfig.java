package dalvinia;

import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.io.SimpleConfig;
import dalvinia.server.Server;

/**
 * The settings every client of the DalviNia server has: where the server is and whose
 * credentials to log on with.
 */
public class ClientConfig extends SimpleConfig
{
	public String serverName = "";
	public int serverPort = Server.DEFAULT_SERVER_PORT;
	public String username = "";
	public String password = "";

	/**
	 * Checks the server name and port. Missing credentials are asked for by the callers after
	 * this check.
	 */
	public void checkValid() throws DalviNiaException
	{
		if (serverName == null || serverName.length() == 0)
			throw new DalviNiaException("No server name configured.");
		if (serverPort < 1 || serverPort > 65535)
			throw new DalviNiaException("Invalid server port configured (1-65535 are valid).");
	}

	public boolean isValid()
	{
		try
		{
			checkValid();
			return true;
		}
		catch (DalviNiaException e)
		{
			Dialogs.showErrorDialog(null, "Warning", e.getLocalizedMessage());
		}
		return false;
	}

	/**
	 * @param max the longest length allowed, 0 for no maximum
	 */
	public static void CheckPassword(String password, int min, int max) throws DalviNiaException
	{
		if (password == null || password.length() < min)
			throw new DalviNiaException("The password must be at least " + min + " characters long.");
		if (max > 0 && password.length() > max)
			throw new DalviNiaException("The password must be at most " + max + " characters long.");
	}
}
