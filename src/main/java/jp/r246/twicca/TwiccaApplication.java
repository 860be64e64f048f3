/*
 * Sets up process-wide app state at start. onCreate first checks that every permission in
 * requiredPermissions is granted and that the SHA-1 of the signing certificate matches a string
 * built from permissionDigest by a 40-entry index table, and ends the process otherwise. Only then
 * does setUp read the private "twicca" preferences and push them into TweetParser,
 * TwitterEndpoints, the cache location and OAuthSigner. Later changes to the icon size or
 * line-feed preferences reach TweetParser through the change listener.
 */
package jp.r246.twicca;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.net.PackageUtils;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.StorageFlags;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

public class TwiccaApplication extends Application implements
        OnSharedPreferenceChangeListener {
    /**
     * Set from the DEBUG_MODE boolean resource in onCreate; it picks which index table is checked.
     */
    public boolean debugMode;
    public int versionCode = 0;
    /**
     * Static so applyCacheLocation works without an instance; null when the chosen external
     * storage is unavailable.
     */
    private static File cacheDirectory;
    private static String decodedSecret = null;
    private static String permissionDigest;
    private SharedPreferences preferences;

    /**
     * The static block below reorders this array in place, since Arrays.asList writes through to
     * it.
     */
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.launcher.permission.INSTALL_SHORTCUT",
            "com.android.vending.BILLING", Manifest.permission.NFC,
            "com.google.android.providers.gsf.permission.READ_GSERVICES", };

    static {
        List<String> sorted = Arrays.asList(requiredPermissions);
        Collections.sort(sorted);

        StringBuffer sb = new StringBuffer();
        for (String p : sorted) {
            sb.append(p);
        }
        // Strips dots, underscores and "android.permission" before lowercasing, so
        // "android.permission.WAKE_LOCK" becomes "wakelock" and "com.android.vending.BILLING"
        // becomes "comandroidvendingbilling"; the sorted, joined result is the alphabet the index
        // tables pick from.
        permissionDigest = sb.toString().replaceAll(
                "(\\.|_|android\\.permission)", "").toLowerCase();
    }

    public TwiccaApplication() {
        debugMode = false;
    }

    public static File getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * Reverses the string while mapping each char c to (c + 10) mod 256, so code 65 becomes 75 and
     * 250 becomes 4. Null input returns null without touching the cache; after the first non-null
     * input, later calls return that cached result whatever they pass.
     */
    public static String decodeSecret(String encoded) {
        if (encoded == null) {
            return null;
        }
        if (decodedSecret == null) {
            int length = encoded.length();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                sb.insert(0,
                        (char) ((encoded.charAt(i) + 256 - 246) % 256));
            }
            decodedSecret = sb.toString();
        }
        return decodedSecret;
    }

    /**
     * The mounted flag uses .twicca at the external storage root, the external-SD flag uses
     * .twicca inside external_sd there, and any other value uses the given default. Either
     * external choice becomes null, not the default, when storage is not mounted or external_sd is
     * missing, and TweetParser receives that same value.
     */
    public static void applyCacheLocation(File defaultCacheDir, int location) {
        if (location == StorageFlags.mountedFlag) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                cacheDirectory = null;
            } else {
                cacheDirectory = new File(
                        Environment.getExternalStorageDirectory(), ".twicca");
            }
        } else if (location == StorageFlags.externalSdFlag) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                cacheDirectory = null;
            } else {
                File extSdCard = new File(
                        Environment.getExternalStorageDirectory(), "external_sd");
                if (!extSdCard.exists()) {
                    cacheDirectory = null;
                } else {
                    cacheDirectory = new File(extSdCard, ".twicca");
                }
            }
        } else {
            cacheDirectory = defaultCacheDir;
        }
        TweetParser.setCacheDir(cacheDirectory);
    }

    // Rebuilds the expected hash from the permission digest and exits on mismatch
    private static boolean verifyPermissionDigest(String certificate,
            int[] digest) {
        // Each of the 40 entries adds to the candidate: an entry at or past the digest length L
        // appends its excess as decimal digits, a negative one indexes from the end, any other is
        // a plain index. So entry L+7 appends "7" and entry -1 appends the last character.
        String expected = Sha1Util.sha1Hex(certificate);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            if (digest[i] >= permissionDigest.length()) {
                sb.append(String.valueOf(digest[i] - permissionDigest.length()));
            } else if (digest[i] < 0) {
                sb.append(permissionDigest.charAt(digest[i]
                        + permissionDigest.length()));
            } else {
                sb.append(permissionDigest.charAt(digest[i]));
            }
        }
        // A mismatch ends the process rather than returning false, so the method only ever returns
        // true.
        if (!expected.equals(sb.toString())) {
            System.exit(0);
        }
        return true;
    }

    @Override
    public void onCreate() {

        // Any single missing permission ends the process before setup begins.
        if (!PackageUtils.hasRequiredPermissions(this, new ArrayList<String>(
                Arrays.asList(requiredPermissions)))) {
            System.exit(0);
        }

        PackageManager pm = getPackageManager();
        String appCertificate = PackageUtils.getAppSignature(this);
        if (appCertificate == null) {
            System.exit(0);
        }

        // Debug and release builds are checked against different index tables.
        debugMode = (boolean) getResources().getBoolean(R.bool.DEBUG_MODE);
        if (debugMode == true) {
            verifyPermissionDigest(appCertificate, new int[] { 243, 246, -166,
                    248, 69, 246, 248, 8, 243, 245, 245, 248, 246, 240, 242,
                    245, 247, 26, 245, -11, -99, 242, -143, 246, 122, 244, -36,
                    66, 26, 247, 247, -72, 248, 241, 241, 240, 244, 240, -133,
                    -2, });
        } else {
            verifyPermissionDigest(appCertificate, new int[] { 243, 241, -11,
                    182, 245, -166, 33, 245, 89, -187, 249, 229, 246, 247, -115,
                    -12, 241, -226, 240, 241, -127, -66, 248, -140, 247, -62,
                    248, 248, -166, 247, 241, -202, 243, 241, 248, 246, 244,
                    247, -175, -240, });
        }

        setUp();
    }

    /** Everything onCreate does once its checks have passed. */
    protected void setUp() {
        try {
            // If the package lookup fails the exception is ignored, leaving AppConstants.userAgent
            // unchanged and versionCode at 0.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConstants.userAgent = "twicca/" + packageInfo.versionName
                    + "(Twitter client for Android)";
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
        }
        preferences = getSharedPreferences("twicca",
                Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
        TweetParser.setSizeIndex(preferences.getInt(
                "timeline.icon.resolution",
                getResources().getInteger(R.integer.DEFAULT_ICON_SIZE)));
        TweetParser.setBreakLines(preferences.getBoolean(
                "timeline.display_line_feed", true));
        TwitterEndpoints.useApi11(preferences.getBoolean(
                "general.api1_1", true));
        applyCacheLocation(this.getCacheDir(), preferences.getInt(
                "cache.location.image",
                AppConstants.defaultImageCacheLocation));
        OAuthSigner.setConsumerKey("YOUR_CONSUMER_KEY");
        // The stored consumer secret passes through decodeSecret; an absent preference yields null
        // for the secret and for either token.
        OAuthSigner.setConsumerSecret(TwiccaApplication.decodeSecret(preferences.getString("account.oauth.consumer_secret", null)));
        OAuthSigner.setAccessToken(preferences.getString("account.oauth.token", null));
        OAuthSigner.setAccessTokenSecret(preferences.getString("account.oauth.token_secret", null));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only these two keys are reapplied live; the API and cache settings read in setUp change
        // only on the next start.
        if ("timeline.icon.resolution".equals(key)) {
            TweetParser.setSizeIndex(preferences
                    .getInt("timeline.icon.resolution", getResources()
                            .getInteger(R.integer.DEFAULT_ICON_SIZE)));
        } else if ("timeline.display_line_feed".equals(key)) {
            TweetParser.setBreakLines(preferences.getBoolean(
                    "timeline.display_line_feed", true));
        }
    }
}
