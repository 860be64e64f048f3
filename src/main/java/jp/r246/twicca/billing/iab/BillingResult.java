package jp.r246.twicca.billing.iab;

/**
 * Outcome of a billing operation: the store's response code (0 = OK) and a message.
 */
public final class BillingResult
{
	public final int response;
	public final String message;

	public BillingResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	/**
	 * Any nonzero response, including an unknown code, counts as a failure.
	 */
	public boolean isSuccess()
	{
		return response == 0;
	}
}
