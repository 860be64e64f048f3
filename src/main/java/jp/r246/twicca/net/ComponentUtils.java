/*
 * Turns an app component, given by class, on or off through PackageManager and reads its effective
 * state back. Both methods take isDefaultEnabled, the state the component has with no stored
 * override.
 */
package jp.r246.twicca.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ComponentUtils {
	public static void setComponentEnabled(boolean enabled, Context context, Class klass, boolean isDefaultEnabled) {
		PackageManager pm = context.getPackageManager();

		int flg;
		// A wanted state equal to the default stores DEFAULT instead of an explicit value, so
		// enabling a default-enabled component leaves no override.
		if(isDefaultEnabled == enabled) {
			flg = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		} else {
			flg = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		pm.setComponentEnabledSetting(
				new ComponentName(context, klass),
				flg,
				PackageManager.DONT_KILL_APP);
	}

	public static boolean isComponentEnabled(Context context, Class klass, boolean isDefaultEnabled) {
		PackageManager pm = context.getPackageManager();
		int flg = pm.getComponentEnabledSetting(new ComponentName(context, klass));
		boolean isEnabled = isDefaultEnabled;

		switch(flg) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			isEnabled = true;
			break;
		// Any state other than DEFAULT and ENABLED counts as disabled.
		default:
			isEnabled = false;
			break;
		}
		return isEnabled;
	}
}
