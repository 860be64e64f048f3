package jp.r246.twicca.billing.iab;

/**
 * Receives an inventory refresh on the handler's thread; inventory is null when it failed.
 */
public interface InventoryListener
{
	/**
	 * When inventory is null, result carries the failure code and message.
	 */
	public void onRefreshed(BillingResult result, Inventory inventory);
}
