package jp.r246.twicca.billing.license;

/**
 * Stand-in for the licence check: the licence server it asked cannot be reached from this build,
 * so it always refuses. Screens that need a licence send the user to the supporters shop.
 */
public final class LicenseChecker
{
	private LicenseChecker() {}

	public static boolean isLicensed()
	{
		return false;
	}
}
