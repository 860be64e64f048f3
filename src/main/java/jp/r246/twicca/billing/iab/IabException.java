package jp.r246.twicca.billing.iab;

/**
 * Checked exception for in-app billing failures, carrying an optional message and the result.
 */
public final class IabException extends Exception
{
	public BillingResult result;

	public IabException()
	{
		super();
	}

	public IabException(String message)
	{
		super(message);
	}

	public IabException(BillingResult result)
	{
		super(result.message);
		this.result = result;
	}
}
