/*
 * Holds the path of an optional jar signing program; any value, including none, is accepted as
 * valid.
 */
package dalvinia.distjar;

import dalvinia.lib.io.SimpleConfig;

public class JarSignerProgramConfig extends SimpleConfig {
	public String programFile;
	public static final String PROGRAMFILE_ATTRS="Jar signer program\tRun with the jar file as its only argument to sign it (leave empty to not sign)";
	
    public boolean isValid() {
		return true;
    }
}
