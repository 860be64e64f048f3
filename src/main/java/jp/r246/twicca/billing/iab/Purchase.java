package jp.r246.twicca.billing.iab;

/**
 * One purchase as the store reports it: the signed JSON data and its signature, both sent as they
 * are to the verification server.
 */
public final class Purchase
{
	public final String data;
	public final String signature;

	/**
	 * Neither value is checked or changed here; both stay as the store gave them.
	 */
	public Purchase(String data, String signature)
	{
		this.data = data;
		this.signature = signature;
	}
}
