package jp.r246.twicca.base.activity;

import java.io.File;

import jp.r246.twicca.net.StorageFlags;

/**
 * Values shared across the app, each indexed by the preference that stores its position.
 */
public final class AppConstants {
    /** Sent with every request; TwiccaApplication adds the version once it is known. */
    public static String userAgent = "twicca(Twitter client for Android)";

    /** Where images are cached unless "cache.location.image" says otherwise. */
    public static int defaultImageCacheLocation = StorageFlags.baseFlag;

    /** Polling periods in ms, parallel to R.array.CHECK_INTERVAL; index 0 turns polling off. */
    public static long[] checkIntervals = new long[] { 0L, 5 * 60 * 1000L, 10 * 60 * 1000L,
            15 * 60 * 1000L, 30 * 60 * 1000L, 60 * 60 * 1000L, 3 * 60 * 60 * 1000L };

    /** Cache lifetimes in ms, indexed by "cache.lifetime" (default 4). */
    public static final long[] CACHE_LIFETIMES = new long[] { 60 * 60 * 1000L,
            6 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L,
            3 * 24 * 60 * 60 * 1000L, 7 * 24 * 60 * 60 * 1000L, 30 * 24 * 60 * 60 * 1000L };

    /** Notification LED colours (ARGB), parallel to R.array.LED_COLOR. */
    public static final int[] LED_COLORS = new int[] { 0xffffffff, 0xff00ff00, 0xff0000ff,
            0xffff0000, 0xffffff00, 0xffff00ff, 0xff00ffff };

    private AppConstants() {
    }

    /** The folder under the cache that holds tweets queued for (re)posting. */
    public static File getQueueDir(File cacheDir) {
        File dir = new File(cacheDir, "statuses");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
