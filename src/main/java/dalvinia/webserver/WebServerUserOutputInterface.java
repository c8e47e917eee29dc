/*
 * Defines a receiver for text messages at four severity levels, from debug to error.
 */
package dalvinia.webserver;

public interface WebServerUserOutputInterface
{
	void debug(String msg);
	void info(String msg);
	void warning(String msg);
	void error(String msg);
}
