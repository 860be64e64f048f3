/*
 * A started-only service, since onBind returns null, that runs one CleanThread over the queue
 * directory under the app cache.
 */
package jp.r246.twicca.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import jp.r246.twicca.base.activity.AppConstants;

/**
 * キャッシュファイルのクリーンアップを実行するサービスクラス.
 */
public class StatusCleanService extends Service {

    Context context;

    File cacheDir;

    /**
     * Shared by all instances: onStart starts a thread only while this is null, and CleanThread
     * resets it when done, so overlapping starts do not run two cleaners.
     */
    static Thread cleanThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.context = this;
        this.cacheDir = AppConstants.getQueueDir(context.getCacheDir());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if(cleanThread == null) {
            cleanThread = new CleanThread(this);
            cleanThread.start();
        }
    }

}
