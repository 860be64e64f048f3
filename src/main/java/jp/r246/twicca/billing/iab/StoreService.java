package jp.r246.twicca.billing.iab;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The store's in-app billing service (API version 3), as BillingHelper binds it: only the calls
 * the helper makes. A service in this process is used as it is; one in the store's process is
 * reached through a Proxy, which writes the calls as the service's interface numbers them.
 */
public interface StoreService extends IInterface
{
	public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * Null when there is no binder (the store gave none).
	 */
	public static StoreService asInterface(IBinder binder)
	{
		if(binder == null)
			return null;
		final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		// A binder in this process returns the service itself; any other binder, or a local object
		// of another type, is wrapped in a Proxy.
		return local instanceof StoreService ? (StoreService)local : new Proxy(binder);
	}

	public static final class Proxy implements StoreService
	{
		private final IBinder remote;

		Proxy(IBinder remote)
		{
			this.remote = remote;
		}

		@Override
		public IBinder asBinder()
		{
			return remote;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
		{
			// Transaction codes follow the service interface's method order: getBuyIntent is its
			// third call, getPurchases its fourth.
			return call(IBinder.FIRST_CALL_TRANSACTION + 2, apiVersion, packageName, sku, type, developerPayload);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
		{
			return call(IBinder.FIRST_CALL_TRANSACTION + 3, apiVersion, packageName, type, continuationToken);
		}

		/**
		 * After the interface token, the version and then the strings are written in declaration
		 * order; nulls are written as they are.
		 */
		private Bundle call(int code, int apiVersion, String... strings) throws RemoteException
		{
			final Parcel data = Parcel.obtain();
			final Parcel reply = Parcel.obtain();
			try
			{
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				for(String s : strings)
					data.writeString(s);
				remote.transact(code, data, reply, 0);
				// Rethrows any exception the service wrote into the reply, before a result is
				// read.
				reply.readException();
				// A leading zero int means the service returned no Bundle.
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			}
			finally
			{
				// Both parcels go back to the pool even when the transaction throws.
				reply.recycle();
				data.recycle();
			}
		}
	}
}
