/*
 * Receives a StatusCheckTask outcome: an expiry in milliseconds, or an error.
 */
package jp.r246.twicca.billing.status;

public interface StatusCallback
{
	public void onSuccess(final long expire);
	public void onError(final StatusResult error);
}
