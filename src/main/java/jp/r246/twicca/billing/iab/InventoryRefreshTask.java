/*
 * Runnable that queries the helper's inventory with SKU details and no extra SKUs, then posts the
 * outcome to a Handler. On IabException, the exception's result replaces the success result (code
 * 0), and the inventory stays null.
 */
package jp.r246.twicca.billing.iab;

import android.os.Handler;

import java.util.List;

public final class InventoryRefreshTask implements Runnable
{
	final BillingHelper helper;
	final InventoryListener listener;
	final Handler handler;
	final boolean querySkuDetails;
	final List moreSkus;

	public InventoryRefreshTask(BillingHelper helper, InventoryListener listener, Handler handler)
	{
		this.helper = helper;
		querySkuDetails = true;
		moreSkus = null;
		this.listener = listener;
		this.handler = handler;
	}

	@Override
	public final void run()
	{
		BillingResult result = new BillingResult(0, "Inventory refresh successful.");
		Inventory inv = null;
		try
		{
			inv = helper.queryInventory(querySkuDetails, moreSkus);
		}
		catch(IabException ex)
		{
			result = ex.result;
		}

		// The async operation is ended before the listener check, so it is released even when
		// nothing is posted.
		helper.endAsyncOperation();
		if(!helper.disposed && listener != null)
		{
			handler.post(new RefreshResultNotifier(this, result, inv));
		}
	}
}
