/*
 * Callback that receives the address line resolved by GeocodeTask, or null when none was found.
 */
package jp.r246.twicca.geocode;

public interface GeocodeListener {
    public void onAddressResolved(String address);
}
