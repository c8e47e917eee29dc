package dalvinia;

/**
 * Own exception for DalviNia applications, when other exceptions does not suit
 * the situation. 
 */
public class DalviNiaException extends Exception
{
	public DalviNiaException(String message)
	{
		super(message);
	}

}
