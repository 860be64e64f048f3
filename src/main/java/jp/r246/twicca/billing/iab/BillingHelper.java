package jp.r246.twicca.billing.iab;

import android.os.Handler;

import java.util.List;

/**
 * Stand-in for the helper around the store's in-app billing service, which this build cannot
 * reach: the store answers as for an unpaid user. The inventory holds no purchase and every
 * purchase flow ends with "billing unavailable".
 */
public final class BillingHelper
{
	/** Store response code for "billing unavailable". */
	private static final int BILLING_UNAVAILABLE = 3;

	boolean disposed = false;
	private boolean asyncInProgress = false;

	public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws IabException
	{
		if(disposed)
			throw new IabException(new BillingResult(BILLING_UNAVAILABLE, "Billing helper disposed."));
		return new Inventory();
	}

	/**
	 * Refreshes the inventory on a worker thread; the listener is called on this thread.
	 */
	public void refreshInventoryAsync(InventoryListener listener)
	{
		if(asyncInProgress)
			return;
		asyncInProgress = true;
		new Thread(new InventoryRefreshTask(this, listener, new Handler())).start();
	}

	void endAsyncOperation()
	{
		asyncInProgress = false;
	}

	public void launchPurchaseFlow(String sku, PurchaseListener listener)
	{
		listener.onPurchased(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable."), null);
	}

	public void dispose()
	{
		disposed = true;
	}
}
