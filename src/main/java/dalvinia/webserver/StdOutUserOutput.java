/*
 * Writes each message to standard output on its own line, after a fixed-width level label such as
 * "WARNING : " so that the messages align.
 */
package dalvinia.webserver;

class StdOutUserOutput implements WebServerUserOutputInterface {

	public void println(String message) {
		System.out.println(message);
	}
	@Override
	public void debug(String message) {
		println("DEBUG   : " + message);
	}

	@Override
	public void info(String message) {
		println("INFO    : " + message);
	}

	@Override
	public void warning(String message) {
		println("WARNING : " + message);
	}

	@Override
	public void error(String message) {
		println("ERROR   : " + message);
	}
	
}
