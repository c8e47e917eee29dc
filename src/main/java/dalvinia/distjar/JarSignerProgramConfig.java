package dalvinia.distjar;

import dalvinia.lib.io.SimpleConfig;

public class JarSignerProgramConfig extends SimpleConfig {
	public String programFile;
	
    /**
     * Performs no checks, so programFile may be null or empty and still counts as valid.
     */
    public boolean isValid() {
		return true;
    }
}
