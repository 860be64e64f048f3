/*
 * Deletes expired cached files off the main thread. scheduleCleanup sets a repeating wakeup alarm
 * that broadcasts the CLEAR_CACHE action to TwiccaReceiver. onStart reads the expiry and storage
 * location from intent extras, falling back to saved preferences, resolves the cache directory and
 * starts a CacheCleanThread. The thread reads cacheDir and expireMillis from this service. The
 * static cleanupThread stays set until the thread finishes, so starts received in the meantime
 * launch nothing.
 */
package jp.r246.twicca.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

import jp.r246.twicca.TwiccaReceiver;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.net.StorageFlags;

/**
 * Twiccaのキャッシュを削除するサービス
 *
 */
public class CacheClearService extends Service
{
// region フィールド

    File cacheDir;
    /**
     * Age in milliseconds past a file's last-modified time after which the file is deleted; set in
     * onStart before the thread starts.
     */
    long expireMillis;

    /**
     * キャッシュ削除処理用のスレッド
     */
    static Thread cleanupThread = null;

    /**
     * キャッシュ削除の実行間隔
     * 1時間に1度
     */
    public static int cleanupIntervalMillis = 60 * 60 * 1000;

// endregion

// region 公開静的メソッド

    /**
     * アラームから起動するスケジューリングを登録します。
     * @param context コンテキスト
     */
    public static void scheduleCleanup(Context context){
        Intent intent = new Intent(context, TwiccaReceiver.class);
        intent.setAction("jp.r246.twicca.CLEAR_CACHE");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Cancelling first clears any earlier schedule for the same intent before the new one is
        // set.
        am.cancel(pending);
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                cleanupIntervalMillis,
                cleanupIntervalMillis,
                pending);
    }

// endregion

// region 公開メソッド

// region Service

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    /**
     * サービス開始時に呼ばれます。
     *
     * @param intent  インテント
     * @param startId 起動ID
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null)
            return;

        SharedPreferences prefs = null;
        File cacheDir = null;

        prefs = getSharedPreferences("twicca", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // The intent's expire extra takes priority; otherwise the cache.lifetime preference,
        // default index 4, selects an entry of AppConstants.CACHE_LIFETIMES.
        expireMillis = intent.getLongExtra("expire",
                AppConstants.CACHE_LIFETIMES[prefs.getInt("cache.lifetime", 4)]);

        int mode = intent.getIntExtra("storage_type", prefs.getInt("cache.location.image", AppConstants.defaultImageCacheLocation));
        // Both external choices need mounted storage, and the external_sd folder must exist;
        // otherwise cacheDir stays null and no thread starts.
        if (mode == StorageFlags.mountedFlag) {
            // mounted
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = new File(Environment.getExternalStorageDirectory(), ".twicca");
            }
        } else if (mode == StorageFlags.externalSdFlag) {
            // external sdcard
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File sd = new File(Environment.getExternalStorageDirectory(), "external_sd");
                if (sd.exists()) {
                    cacheDir = new File(sd, ".twicca");
                }
            }
        } else {
            // internal
            cacheDir = getCacheDir();
        }
        // Stored on the field because the worker thread reads service.cacheDir, not this local.
        this.cacheDir = cacheDir;

        // スレッドを開始
        if (cleanupThread == null && cacheDir != null) {
            cleanupThread = new CacheCleanThread(this);
            cleanupThread.start();
        }
    }

// endregion

// endregion
}
