package jp.r246.twicca.notification;

import android.net.Uri;

/**
 * Notification settings.
 */
final class NotificationSettings {

    /** Sound enabled? */
    public boolean soundEnabled;

    /** Vibrate enabled? */
    public boolean vibrateEnabled;

    /** LED enabled? */
    public boolean ledEnabled;

    /** LED color. */
    public int ledColor;

    /** Ringtone uri. */
    public Uri ringtone;

}
