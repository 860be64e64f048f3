package jp.r246.twicca.billing.license;

import jp.r246.twicca.billing.status.ExpiryDate;

/**
 * The licence a supporters-only screen needs: a twicca supporters membership that has not
 * expired, as the last membership status check (billing/status) reported it.
 */
public final class LicenseChecker
{
	private LicenseChecker() {}

	/**
	 * Returns whatever ExpiryDate.isActive reports; nothing is checked or refreshed here.
	 */
	public static boolean isLicensed()
	{
		return ExpiryDate.isActive();
	}
}
