/*
 * Checked exception that only passes a caller-supplied message to Exception.
 */
package dalvinia.lib.io;

public class IncorrectKeyException extends Exception
{
	public IncorrectKeyException(String text)
	{
		super(text);
	}
}
