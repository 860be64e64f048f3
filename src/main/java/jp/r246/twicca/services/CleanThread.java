/*
 * Deletes each file in the service's queue directory on a background thread, in the order
 * FileSorter returns them, falling back to deleteOnExit when a delete fails, then shows a
 * notification and stops the service.
 */
package jp.r246.twicca.services;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import jp.r246.twicca.net.FileSorter;
import jp.r246.twicca.notification.Notifications;

/**
 * キャッシュディレクトリ内のファイルを削除するスレッド。
 */
final class CleanThread extends Thread {
    final StatusCleanService service;
    
    CleanThread(final StatusCleanService service) {
        super();
        this.service = service;
    }
    
    @Override
    public final void run() {
        Iterator iterator = Arrays.asList(FileSorter.sortFilesByName(service.cacheDir)).iterator();
        File file = null;
        while(iterator.hasNext()) {
            file = (File)iterator.next();
            if(!file.delete()) {
                file.deleteOnExit();
            }
        }
        
        Notifications.show(service.context, 0);
        // Clearing the static field lets a later onStart launch a new cleaner.
        StatusCleanService.cleanThread = null;
        service.stopSelf();
    }
}
