/*
 * Keeps the membership expiry, in milliseconds, in one static field shared by the whole process,
 * and formats it for display. formatExpiry returns null unless isActive finds an expiry later than
 * now.
 */
package jp.r246.twicca.billing.status;

import android.content.res.Resources;

import java.util.Calendar;

import jp.r246.twicca.R;

public final class ExpiryDate
{
	private static Long expiry = null;

	public static String formatExpiry(final Resources resources)
	{
		String d = null;
		if(isActive())
		{
			final Calendar expiryCal = Calendar.getInstance();
			expiryCal.setTimeInMillis(expiry);

			final String month, day, year;
			month = resources.getStringArray(R.array.MONTH_NAME)[expiryCal.get(Calendar.MONTH)];
			final int int_day = expiryCal.get(Calendar.DAY_OF_MONTH);
			// Day of month is 1 to 31, so the index equals the day. For example, day 3 appends
			// entry 3 of the suffix array.
			day = int_day + resources.getStringArray(R.array.ORDINUL_NUMBERS_SUFFIX)[int_day % 100];
			year = String.valueOf(expiryCal.get(Calendar.YEAR));

			// The localized template sets the order of the month, day and year.
			d = resources.getString(R.string.DAY_MONTH_YEAR).replace("%%month%%", month).replace("%%day%%", day).replace("%%year%%", year);
		}
		return d;
	}

	public static void setExpiry(final long expire)
	{
		expiry = new Long(expire);
	}

	public static boolean isActive()
	{
		return expiry != null && expiry > System.currentTimeMillis();
	}

	public static void clear()
	{
		expiry = null;
	}
}
