package jp.r246.twicca.billing.iab;

import java.util.HashMap;

/**
 * The purchases the store holds for this user, by product id.
 */
public final class Inventory
{
	/**
	 * Keyed by product id, so at most one purchase is kept per id.
	 */
	final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * Null when the product was not bought.
	 */
	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
