/*
 * Reads facts about this app's own package: its first signing certificate as a string, and whether
 * its requested permissions match a required set.
 */
package jp.r246.twicca.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.List;

public final class PackageUtils {

    public static String getAppSignature(Context context) {
        PackageManager pm = context.getPackageManager();

        String sign = null;
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is returned; a failed package lookup leaves null.
            sign = info.signatures[0].toCharsString();
        } catch (NameNotFoundException e) {
        }

        return sign;
    }

    /**
     * True only when every required permission is requested and nothing else is, with
     * READ_EXTERNAL_STORAGE tolerated. Matched entries are removed from the caller's list.
     * Example: required [INTERNET, CAMERA], requested [INTERNET, READ_EXTERNAL_STORAGE] returns
     * false because CAMERA remains.
     */
    public static boolean hasRequiredPermissions(Context context, List requiredPermissions) {
        if (context == null) return false;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions =  info.requestedPermissions;
            // With no requested permissions the result is true only for an empty required list.
            if(permissions != null) {
                for(String permission : permissions) {
                    if(requiredPermissions.contains(permission)) {
                        requiredPermissions.remove(permission);
                    } else {
                        if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                            // NOP
                        } else {
                            return false;
                        }
                    }
                }
            }

            return (requiredPermissions.size() > 0) ? false : true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }
}
