package jp.r246.twicca.billing.iab;

/**
 * Checked exception for in-app billing failures, carrying an optional message.
 */
public final class IabException extends Exception
{
	public IabException()
	{
		super();
	}

	public IabException(String message)
	{
		super(message);
	}
}
