/*
 * Builds and posts the app's single status bar notification from values kept in the "twicca"
 * preferences. show asks buildNotification for a Notification and either posts it or cancels the
 * current one. When notification.status is 0, the result is either a warning about tweets that
 * failed to post or, with always-display on, a launcher notification. Any other status picks an
 * update notification whose sound, LED and vibration come from settings cached per method in two
 * static fields. reset drops that cache so the next build reads the preferences again.
 */
package jp.r246.twicca.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.directmessages.DirectMessageInbox;
import jp.r246.twicca.services.StatusCleanService;
import jp.r246.twicca.services.StatusUpdateService;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.Mentions;

public final class Notifications {

    /**
     * Cached options for method 2, read from the notification.method.* keys on first use and
     * reused until reset.
     */
    private static NotificationSettings settings;

    /**
     * Cached options for method 1, read from the notification.method.refresh.* keys on first use.
     */
    private static NotificationSettings refreshSettings;

    /**
     * Reset settings.
     */
    public static void reset() {
        // Both caches are cleared together, so the next build for either method reads the
        // preferences again.
        settings = null;
        refreshSettings = null;
    }

    /**
     * Shows or cancels the status bar notification.
     *
     * @param context  A context.
     * @param method   Notification method.
     */
    public static void show(Context context, int method) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = buildNotification(context, method);
        if (notification != null) {
            // The fixed id 1 means there is one slot: a new notification replaces the shown one,
            // and cancel removes it.
            notificationManager.notify(1, notification);
        } else {
            // nothing to show
            notificationManager.cancel(1);
        }
    }

    /**
     * Build a notification.
     *
     * @param method  Notification method.
     * @return
     *    Notification, or null if there is nothing to show.
     */
    private static Notification buildNotification(Context context, int method) {
        Notification notification = null;
        PendingIntent pi;

        SharedPreferences prefs = context.getSharedPreferences("twicca", Context.MODE_PRIVATE);
        boolean alwaysDisplay = prefs.getBoolean("notification.always_display", false);
        // status picks the branch: 0 checks the post queue, and every other value builds an update
        // notification.
        int status = prefs.getInt("notification.status", 0);

        if (status == 0) {
            // The queue directory lives under the cache directory, and its file names are scanned
            // for the _failed suffix.
            File[] files = AppConstants.getQueueDir(context.getCacheDir()).listFiles();

            if (files != null) {  // null means directry doesn't exist
                boolean hasTweetLogs = false;

                for (File f : files) {
                    if (f.getName().endsWith("_failed")) {
                        hasTweetLogs = true;
                        break;
                    }
                }

                if (hasTweetLogs) {
                    Intent updateIntent = new Intent(context, StatusUpdateService.class);
                    // Both PendingIntents use request code 0 but target different services, so
                    // neither replaces the other.
                    PendingIntent updatePendingIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent cleanIntent = new Intent(context, StatusCleanService.class);
                    PendingIntent cleanPendingIntent = PendingIntent.getService(context, 0, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The warning has no ticker text. Its title and text come from
                    // FAILED_TO_POST_TWEET and RETRY.
                    notification = new Notification(R.drawable.ic_stat_notify_warn, null, System.currentTimeMillis());
                    notification.setLatestEventInfo(
                            context,
                            context.getString(R.string.FAILED_TO_POST_TWEET),
                            context.getString(R.string.RETRY),
                            updatePendingIntent);
                    // Tapping starts StatusUpdateService, and dismissing starts StatusCleanService
                    // through deleteIntent. FLAG_AUTO_CANCEL removes the notification on tap.
                    notification.deleteIntent = cleanPendingIntent;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                }

                // Only reached when listFiles returned an array, so when the queue cannot be
                // listed nothing is shown even with always-display on.
                if (alwaysDisplay) {
                    if (notification == null) {
                        // No errors. Display 'alwaysDisplay' notification.
                        int launchFrom = prefs.getInt("experimentals.launched_from_status_bar", 0);
                        // launchFrom chooses the tap target: 1 opens Send with ACTION_SEND, 2
                        // opens Send with the TAKE_PHOTO extra, and any other value opens Home.
                        switch (launchFrom) {
                        case 1:
                            pi = PendingIntent.getActivity(context, 0, new Intent(context, Send.class).setAction(Intent.ACTION_SEND), PendingIntent.FLAG_UPDATE_CURRENT);
                            notification = new Notification(R.drawable.ic_stat_notify_origami, null, System.currentTimeMillis());
                            break;
                        case 2:
                            Intent i = new Intent(context, Send.class);
                            i.putExtra("jp.r246.twicca.TAKE_PHOTO", true);
                            pi = PendingIntent.getActivity(context, 0, i.setAction(Intent.ACTION_SEND), PendingIntent.FLAG_UPDATE_CURRENT);
                            notification = new Notification(R.drawable.ic_stat_notify_origami, null, System.currentTimeMillis());
                            break;
                        default:
                            pi = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), PendingIntent.FLAG_UPDATE_CURRENT);
                            notification = new Notification(R.drawable.ic_stat_notify_origami, null, System.currentTimeMillis());
                            break;
                        }
                        String[] titles = context.getResources().getStringArray(R.array.LAUNCHED_FROM_STATUS_BAR);
                        // The text is the LAUNCHED_FROM_STATUS_BAR entry at the launchFrom index;
                        // for example, 2 shows the third entry.
                        notification.setLatestEventInfo(context, context.getString(R.string.TWICCA), titles[launchFrom], pi);
                    }

                    // set 'NO_CLEAR' flag
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                }
            }
        } else {
            // Each status value picks the activity opened, the icon, the ticker and the text. For
            // example, 6 opens Mentions with the new mentions and direct messages text. Any value
            // not listed falls through to the Home notification for new tweets.
            if (status == 7) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_new, context.getString(R.string.THERE_IS_SOME_UPDATE), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_TWEETS_NEW_MENTIONS_NEW_DIRECT_MESSAGES),
                        pi);
            } else if (status == 3) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_new, context.getString(R.string.YOUR_TIMELINE_WAS_UPDATED), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_TWEETS_NEW_MENTIONS),
                        pi);
            } else if (status == 5) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_new, context.getString(R.string.THERE_IS_SOME_UPDATE), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_TWEETS_NEW_DIRECT_MESSAGES),
                        pi);
            } else if (status == 6) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Mentions.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_new, context.getString(R.string.THERE_IS_SOME_UPDATE), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_MENTIONS_NEW_DIRECT_MESSAGES),
                        pi);
            } else if (status == 2) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Mentions.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_mention, context.getString(R.string.YOUR_TIMELINE_WAS_UPDATED), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_MENTIONS),
                        pi);
            } else if (status == 4) {
                pi = PendingIntent.getActivity(context, 0, new Intent(context, DirectMessageInbox.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_dm, context.getString(R.string.YOU_GOT_A_NEW_DIRECT_MESSAGE), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_DIRECT_MESSAGES),
                        pi);
            } else { // new tweets
                pi = PendingIntent.getActivity(context, 0, new Intent(context, Home.class), PendingIntent.FLAG_UPDATE_CURRENT);
                notification = new Notification(R.drawable.ic_stat_notify_home, context.getString(R.string.YOUR_TIMELINE_WAS_UPDATED), System.currentTimeMillis());
                notification.setLatestEventInfo(
                        context,
                        context.getString(R.string.TWICCA),
                        context.getString(R.string.NEW_TWEETS),
                        pi);
            }

            if (alwaysDisplay) {
                notification.flags = Notification.FLAG_NO_CLEAR;
            }

            NotificationSettings s = null;

            // Method 1 reads the refresh keys, which default to off; method 2 reads the plain
            // keys, which default to on. Any other method leaves s null, so the notification goes
            // out with no sound, light or vibration.
            if (method == 1) {
                if (refreshSettings == null) {
                    // first time
                    refreshSettings = new NotificationSettings();
                    // The ringtone and LED color are filled in only when their switch is on, so
                    // otherwise those fields keep their defaults.
                    refreshSettings.soundEnabled = prefs.getBoolean("notification.method.refresh.ringtone", false);
                    if (refreshSettings.soundEnabled) {
                        // Both methods share the notification.ringtone key. A missing value falls
                        // back to the system default notification sound.
                        String ringtone = prefs.getString("notification.ringtone", null);

                        if (ringtone == null) {
                            // no ringtone set, use default
                            refreshSettings.ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                        } else {
                            // need to catch the exception
                            try {
                                refreshSettings.ringtone = Uri.parse(ringtone);
                            } catch (Exception e) {
                                // failed, use default
                                refreshSettings.ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                            }
                        }
                    }
                    refreshSettings.ledEnabled = prefs.getBoolean("notification.method.refresh.led", false);
                    if (refreshSettings.ledEnabled) {
                        // The stored value is an index into LED_COLORS, default 1, not a color
                        // itself.
                        refreshSettings.ledColor = AppConstants.LED_COLORS[prefs.getInt("notification.led_color", 1)];
                    }
                    refreshSettings.vibrateEnabled = prefs.getBoolean("notification.method.refresh.vibrate", false);
                }
                s = refreshSettings;
            } else if (method == 2) {
                if (settings == null) {
                    settings = new NotificationSettings();
                    // Same steps as the refresh settings above, but each switch defaults to true
                    // when unset.
                    settings.soundEnabled = prefs.getBoolean("notification.method.ringtone", true);
                    if (settings.soundEnabled) {
                        String ringtone = prefs.getString("notification.ringtone", null);

                        if (ringtone == null) {
                            // no ringtone set, use default
                            settings.ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                        } else {
                            // need to catch the exception
                            try {
                                settings.ringtone = Uri.parse(ringtone);
                            } catch (Exception e) {
                                // failed, use default
                                settings.ringtone = Settings.System.DEFAULT_NOTIFICATION_URI;
                            }
                        }
                    }
                    settings.ledEnabled = prefs.getBoolean("notification.method.led", true);
                    if (settings.ledEnabled) {
                        settings.ledColor = AppConstants.LED_COLORS[prefs.getInt("notification.led_color", 1)];
                    }
                    settings.vibrateEnabled = prefs.getBoolean("notification.method.vibrate", true);
                }
                s = settings;
            }

            if (s != null) {
                // ringtone is read only when soundEnabled, which matches when it was filled in.
                if (s.soundEnabled) notification.sound = s.ringtone;
                if (s.ledEnabled) {
                    // Added to the earlier flags, so FLAG_NO_CLEAR for alwaysDisplay stays.
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.ledARGB = s.ledColor;
                    // The LED blinks 300 ms on and then 1000 ms off, a 1.3 second cycle.
                    notification.ledOnMS = 300;
                    notification.ledOffMS = 1000;
                }
                // Vibration uses the system default pattern through defaults, and any other
                // default bits are kept.
                if (s.vibrateEnabled) notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }

        // Null comes only from the status 0 branch: either there are no failed posts and
        // always-display is off, or the queue directory cannot be listed.
        return notification;
    }

}
