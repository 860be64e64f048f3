package jp.r246.twicca;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import stubs.store.StoreBilling;

/**
 * The application for tests and tries. TwiccaApplication.onCreate exits unless the app carries
 * its genuine signature, which no build here has; this subclass begins behind those checks and
 * runs the rest of the start, with the app store's billing service stand-in installed.
 */
public class TryApplication extends TwiccaApplication {
    /** Classes that keep process-wide caches in static fields; each test starts as a new process. */
    private static final String[] CACHES = { "listcache.SharedListsHolder",
            "profile.session.CurrentUser", "profile.accounts.AccountStore",
            "trends.AvailableLocationCache", "trends.TrendsCache", "twitterstatus.FeedStore",
            "timelines.image.BitmapCache", "timelines.filter.TimelineFilter",
            "timelines.model.TweetList", "savedsearches.SavedSearchCache",
            "notification.Notifications", "billing.status.ExpiryDate" };

    /**
     * Runs before setUp, so caches filled by an earlier test in this JVM are gone before the app
     * starts.
     */
    @Override
    public void onCreate() {
        try {
            for (String name : CACHES) {
                // Class.forName also initializes a class not yet loaded. Values its static
                // initializer sets in these fields are then nulled as well.
                for (Field field : Class.forName("jp.r246.twicca." + name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only static, non-final reference fields other than String are reset;
                    // primitives, Strings and constants keep their values.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && !field.getType().isPrimitive() && field.getType() != String.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A class in CACHES that no longer exists fails every test at start rather than being
            // skipped.
            throw new IllegalStateException(e);
        }
        StoreBilling.install(this);
        setUp();
    }
}
