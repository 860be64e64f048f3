package jp.r246.twicca.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the store's in-app billing service (API version 3): binds the service, reads
 * the purchases the store holds for this user, and runs a purchase through the store's buy
 * screen. Results come back as a BillingResult with the store's response code (0 = OK).
 */
public final class BillingHelper
{
	/** Store response codes used here. */
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private ServiceConnection connection;
	private StoreService service;

	boolean disposed = false;
	private boolean asyncInProgress = false;

	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Binds the store's billing service, then refreshes the inventory. The listener is called on
	 * this thread, with a null inventory when there is no billing service.
	 */
	public void startSetup(final InventoryListener listener)
	{
		connection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				if(disposed)
					return;
				service = StoreService.asInterface(binder);
				if(service == null)
					listener.onRefreshed(unavailable(), null);
				else
					refreshInventoryAsync(listener);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				service = null;
			}
		};

		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			connection = null;
			listener.onRefreshed(unavailable(), null);
		}
	}

	/**
	 * The purchases of in-app products the store holds for this user. Product details are not
	 * asked for, so querySkuDetails and moreSkus change nothing.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws IabException
	{
		final StoreService s = service;
		if(disposed || s == null)
			throw new IabException(unavailable());

		final Inventory inventory = new Inventory();
		String continuationToken = null;
		try
		{
			do
			{
				final Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				final int response = responseCode(owned);
				if(response != RESULT_OK)
					throw new IabException(new BillingResult(response, "Error refreshing inventory (querying owned items)."));

				final ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				final ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for(int i = 0; dataList != null && i < dataList.size(); i++)
				{
					final String data = dataList.get(i);
					final String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
					inventory.purchases.put(new JSONObject(data).optString("productId"), new Purchase(data, signature));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while(continuationToken != null && continuationToken.length() > 0);
		}
		catch(RemoteException e)
		{
			throw new IabException(new BillingResult(RESULT_ERROR, "Remote exception while refreshing inventory."));
		}
		catch(JSONException e)
		{
			throw new IabException(new BillingResult(RESULT_ERROR, "Error parsing JSON response while refreshing inventory."));
		}
		return inventory;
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

	/**
	 * Asks the store for its buy screen for the product and opens it; the outcome arrives in the
	 * activity's onActivityResult, which must pass it to handleActivityResult. A refusal is
	 * reported to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener)
	{
		final StoreService s = service;
		if(disposed || s == null)
		{
			listener.onPurchased(unavailable(), null);
			return;
		}
		try
		{
			final Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			final int response = responseCode(buy);
			if(response != RESULT_OK)
			{
				listener.onPurchased(new BillingResult(response, "Unable to buy item."), null);
				return;
			}
			final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch(RemoteException e)
		{
			purchaseListener = null;
			listener.onPurchased(new BillingResult(RESULT_ERROR, "Remote exception while starting purchase flow."), null);
		}
		catch(IntentSender.SendIntentException e)
		{
			purchaseListener = null;
			listener.onPurchased(new BillingResult(RESULT_ERROR, "Failed to send intent."), null);
		}
	}

	/**
	 * Takes the result of the store's buy screen; false when the result is not the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		final PurchaseListener listener = purchaseListener;
		if(requestCode != purchaseRequestCode || listener == null)
			return false;
		purchaseListener = null;

		if(data == null)
		{
			listener.onPurchased(new BillingResult(RESULT_ERROR, "Null data in purchase result."), null);
			return true;
		}
		final int response = responseCode(data.getExtras());
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		if(resultCode == Activity.RESULT_OK && response == RESULT_OK && purchaseData != null)
			listener.onPurchased(new BillingResult(RESULT_OK, "Success"), new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")));
		else if(resultCode == Activity.RESULT_CANCELED)
			listener.onPurchased(new BillingResult(RESULT_USER_CANCELED, "User canceled."), null);
		else
			listener.onPurchased(new BillingResult(response == RESULT_OK ? RESULT_ERROR : response, "Problem purchasing item."), null);
		return true;
	}

	public void dispose()
	{
		disposed = true;
		purchaseListener = null;
		service = null;
		if(connection != null)
			context.unbindService(connection);
		connection = null;
	}

	private static BillingResult unavailable()
	{
		return new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}

	/**
	 * The store leaves the code out when it is OK; it may be an Integer or a Long.
	 */
	private static int responseCode(Bundle bundle)
	{
		if(bundle == null)
			return RESULT_ERROR;
		final Object o = bundle.get("RESPONSE_CODE");
		return o instanceof Number ? ((Number)o).intValue() : RESULT_OK;
	}
}
