package jp.r246.twicca.billing.iab;

/**
 * Receives the end of a purchase flow; purchase is null unless result is a success.
 */
public interface PurchaseListener
{
	/**
	 * A cancelled or failed flow also arrives here, with a nonzero result.
	 */
	public void onPurchased(BillingResult result, Purchase purchase);
}
