/*
 * Runs on the handler's thread and passes one refresh's result and inventory, which may be null,
 * to the creating task's listener.
 */
package jp.r246.twicca.billing.iab;

final class RefreshResultNotifier implements Runnable
{
	final InventoryRefreshTask refresher;
	final BillingResult result;
	final Inventory inventory;

	RefreshResultNotifier(InventoryRefreshTask refresher, BillingResult result, Inventory inventory)
	{
		this.refresher = refresher;
		this.result = result;
		this.inventory = inventory;
	}

	@Override
	public final void run()
	{
		refresher.listener.onRefreshed(result, inventory);
	}
}
