/*
 * Holds the web server's settings as public fields with their defaults, and checks them. Every
 * field except GUI_MODE and EXPERT_MODE has a tab-separated _ATTRS string named after it in upper
 * case, such as port with PORT_ATTRS, giving a label, a description and optional limits.
 * checkValid tests the fields in a fixed order and throws on the first failure, and isValid turns
 * that into a boolean plus an error dialog.
 */
package dalvinia.webserver;

import java.io.File;
import java.io.Serializable;

import dalvinia.ClientConfig;
import dalvinia.DalviNiaException;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.io.SimpleConfig;

public class WebServerConfig extends SimpleConfig implements Serializable {

	/**
	 * The default of 80 lies inside the 1 to 65535 range that checkValid accepts.
	 */
	public int port = Main.DEFAULT_SERVER_PORT; 
	/**
	 * Empty by default, so an unedited config fails checkValid with "Web root path is not
	 * defined."
	 */
	public String webPath = "";

	/**
	 * A relative path, so log files go to the process's working directory unless changed.
	 */
	public String webLogPath= ".";

	public String Username= "";

	public String Password= "";

	/**
	 * Six hundred seconds sits inside the 1 to 3600 range enforced by checkValid.
	 */
	public int LoginTimeoutSeconds = 600; // 10 mins

	public boolean logGetRequests = true;

	public boolean logGetResponses= true;

	public boolean logPostRequests= true;

	public boolean logPostResponses=true;

	public boolean enableRowLogFile= true;

	public boolean enableAccessLogFile= true;

	public boolean enableFullLogFile = true;

	public boolean GUI_MODE = false;

	public boolean EXPERT_MODE = false;

	/**
	 * Tab separated attribute descriptions: a name, a description and
	 * optional limits.
	 */
	
	public static final String PORT_ATTRS = "Server port\tThe TCP/IP port to serve files via http\t1\t65535";
	public static final String WEBPATH_ATTRS = "Web root path\tThe path to hold the files to be served by the web server.";
	public static final String WEBLOGPATH_ATTRS = "Web log path\tThe path to hold all web log files.";
	public static final String USERNAME_ATTRS = "Web server username\tThe username to log into the web server.\t10";
	public static final String PASSWORD_ATTRS = "Web server password\tThe password to log into the web server.\t10";
	/**
	 * The trailing 1 and 3600 match the timeout bounds that checkValid enforces.
	 */
	public static final String LOGINTIMEOUTSECONDS_ATTRS = "Login timeout (seconds)\tAfter a user has been logged into the web server for this time they are automatically logged out.\t1\t3600";
	public static final String LOGGETREQUESTS_ATTRS = "Log get requests\tSave HTTP GET request messages to log file.";
	public static final String LOGGETRESPONSES_ATTRS = "Log get responses\tSave HTTP GET response messages to log file.";
	public static final String LOGPOSTREQUESTS_ATTRS = "Log post requests\tSave HTTP POST request messages to log file.";
	public static final String LOGPOSTRESPONSES_ATTRS = "Log post responses\tSave HTTP POST response messages to log file.";
	public static final String ENABLEROWLOGFILE_ATTRS = "Enable row logging\tSave each GET/POST as a single line to a log file.";
	public static final String ENABLEACCESSLOGFILE_ATTRS = "Enable access logging\tSave login access information to a log file.";
	public static final String ENABLEFULLLOGFILE_ATTRS = "Enable verbose logging\tSave all log data to a log file.";
	
	/**
	 * Checks run in this order: port, web path set, web path a directory, log path set, log path a
	 * directory, log path writable, username, password, then timeout. The first failure throws, so
	 * only one problem is reported per call. For example, port 0 reports the port even if every
	 * other field is also invalid.
	 */
	public void checkValid() throws DalviNiaException {
		if (port >= 1 && port <= 65535) {
			if (webPath != null && webPath.length() != 0) {
				File d= new File (webPath);
				if (d.isDirectory()) {
					if (webLogPath != null && webLogPath.length() != 0) {
						File lDir = new File(webLogPath);
						if (lDir.isDirectory()) {
							if (lDir.canWrite()) {
								if (Username != null && Username.length() != 0) {
									if (Password != null && Password.length() != 0) {
										// min length, no maximum
										ClientConfig.CheckPassword(Password, 6, 0); 
										// Reached only after ClientConfig.CheckPassword accepts
										// the password, since a rejected password leaves this
										// method before the timeout is checked.
										if (LoginTimeoutSeconds > 0 && LoginTimeoutSeconds <= 3600) {
											// valid
										} else {
											throw new DalviNiaException("Login timeout invalid (min=1, max =3600).");
										}
									} else {
										throw new DalviNiaException("No password defined.");
									}
								} else {
									throw new DalviNiaException("No username defined.");
								}
							} else {
								throw new DalviNiaException("Unable to write to " + lDir);
							}
						} else {
							throw new DalviNiaException(lDir + " directory not found.");
						}
					} else {
						throw new DalviNiaException("Please define a web server log path.");
					}
				} else {
					throw new DalviNiaException(d + " directory not found.");
				}
			} else {
				throw new DalviNiaException("Web server root path is not defined.");
			}
		} else {
			throw new DalviNiaException("Server port invalid (1-65535 are valid).");
		}
	}

	/**
	 * Returns true if this object is valid and can be run, if validation fails a dialog is displayed.
	 * @return true if its valid.
	 */
	@Override
	public boolean isValid() {
		// Stays false unless checkValid completes, and the dialog shows the message of the first
		// failed check.
		boolean valid = false;
		try {
			checkValid();
			valid = true;
		} catch (DalviNiaException e) {
			Dialogs.showErrorDialog(null , "Warning", e.getLocalizedMessage());
		}
		return valid;
	}

}
