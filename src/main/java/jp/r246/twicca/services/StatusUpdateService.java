/*
 * A started-only service that holds the state an UpdateThread uses: the private "twicca"
 * preferences and their editor, the queue directory under the app cache, and a Handler. Each start
 * launches a thread unless one is already running.
 */
package jp.r246.twicca.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

import jp.r246.twicca.base.activity.AppConstants;

/**
 * ステータス更新を行うサービスクラス.
 */
public class StatusUpdateService extends Service {

    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * the service; UpdateThread posts its failure notice through it.
     */
    final Handler handler = new Handler();

    SharedPreferences preferences;

    SharedPreferences.Editor editor;

    Context context;

    File cacheDir;

    static Thread updateThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.preferences = this.getSharedPreferences("twicca", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
        this.context = this;
        this.cacheDir = AppConstants.getQueueDir(context.getCacheDir());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // UpdateThread clears this static field when it finishes, which allows the next start to
        // run again.
        if(updateThread == null) {
            updateThread = new UpdateThread(this);
            updateThread.start();
        }
    }

}
