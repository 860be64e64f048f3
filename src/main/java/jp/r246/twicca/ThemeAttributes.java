/*
 * Resolves one theme attribute against the caller's current theme and returns it as a color,
 * drawable or resource id; each call builds a one-element attribute array, so the value is always
 * read at index 0.
 */
package jp.r246.twicca;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ThemeAttributes {
	private static Resources.Theme cachedTheme = null;
	public final static int getThemeColor(Context context, int attr) {
		if (cachedTheme == null) {
			cachedTheme = context.getTheme();
		}
		int[] attrs = new int[] { attr };
		// An attribute that is missing or is not a color yields 0, the default passed to getColor.
		return context.getTheme().obtainStyledAttributes(attrs).getColor(0, 0);
	}
	public final static Drawable getThemeDrawable(Context context, int attr) {
		if (cachedTheme == null) {
			cachedTheme = context.getTheme();
		}
		int[] attrs = new int[] { attr };
		return context.getTheme().obtainStyledAttributes(attrs).getDrawable(0);
	}
	public final static int getThemeResourceId(Context context, int attr) {
		if (cachedTheme == null) {
			cachedTheme = context.getTheme();
		}
		int[] attrs = new int[] { attr };
		return context.getTheme().obtainStyledAttributes(attrs).getResourceId(0, 0);
	}
}
