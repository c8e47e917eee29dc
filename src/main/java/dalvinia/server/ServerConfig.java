/*
 * Holds the server's persistent settings, which Server loads and saves through the inherited
 * SimpleConfig methods, and checks them before the server starts. Each *_ATTRS string is
 * tab-separated text with a label, a description and, for the port, the bounds 1 and 65535 that
 * checkValid enforces. checkValid throws a DalviNiaException at the first problem, while isValid
 * shows that message in an error dialog and returns false.
 */
package dalvinia.server;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import dalvinia.DalviNiaException;
import dalvinia.lib.gui.Dialogs;
import dalvinia.lib.io.SimpleConfig;

public class ServerConfig extends SimpleConfig implements Serializable {
	
	public int serverPort = Server.DEFAULT_SERVER_PORT;
	/**
	 * Defaults to true, so a keystore file is only required once anonymous SSL is turned off.
	 */
	public boolean allowAnonymousSSL = true;
	public String sslKeyStoreFile;	
	// The default SSL password is 123456
	public String sslKeyStorePassword = "123456";
	public String logSaveFile = "";

	public String SERVERPORT_ATTRS = "Server port\tThe TCP/IP port on which the server will listen for client connections\t1\t65535";
	public String ALLOWANONYMOUSSSL_ATTRS = "Anonymous SSL\tIf selected then clients can connet using anonymous SSL and so no SSL keystore required.";
	public String SSLKEYSTOREFILE_ATTRS = "SSL key store file\tThe file containing the SSL key used to ensure security of the client-server connections";
	public String SSLKEYSTOREPASSWORD_ATTRS = "SSL key store password\tThe password of the SSL key store file.";
	public String LOGSAVEFILE_ATTRS = "Log file\tThe server access log file (maybe left blank).";

	//enables extra debugging output
	public boolean EXPERTMODE;

	public boolean GUIMODE = false;
	
	/**
	 * Ports outside 1 to 65535, such as 0 or 70000, are rejected. Without anonymous SSL, the
	 * keystore path must name an existing regular file, not a directory. A non-empty log path must
	 * be writable if it exists, or else it is created empty here, and an IOException from
	 * createNewFile counts as a failed creation.
	 */
	public void checkValid() throws DalviNiaException {
		
		if (!(1 <= serverPort && serverPort <= 65535)) {
			throw new DalviNiaException("Invalid server port configured (1-65535 are valid).");
		}
		
		if (!allowAnonymousSSL) {			
			if (sslKeyStoreFile == null || sslKeyStoreFile.length() == 0) {
				throw new DalviNiaException("As anonymous SSL is not selected you must define an SSL key store file.");
			}
			File f = new File(sslKeyStoreFile);
			if (!f.isFile()) {
				throw new DalviNiaException(f + " file not found.");
			}			
		}
		
		if (logSaveFile != null && logSaveFile.length() > 0) {
			File f = new File(logSaveFile);
			if (f.exists()) {
				if (!f.canWrite()) {
					throw new DalviNiaException("No write access to " + f);
				}
			}
			else {
				boolean fileCreated = false;
				try {fileCreated = f.createNewFile();} catch (IOException e) {}
				if (!fileCreated) {
					throw new DalviNiaException("Unable to create " + f);
				}				
			}
		}		
	}
	
	@Override
	public boolean isValid() {
		boolean valid = false;
		try {
			checkValid();
			valid = true;
		} catch (DalviNiaException e) {
			Dialogs.showErrorDialog(null, "Warning", e.getLocalizedMessage());
		}
		return valid;
	}
	
}
