/*
 * Posted by UpdateThread after a failed send; it calls Notifications.show with the service's
 * context and 0.
 */
package jp.r246.twicca.services;

import jp.r246.twicca.notification.Notifications;

final class ToastRunnable implements Runnable {
    final UpdateThread updateThread;
    
    ToastRunnable(final UpdateThread thread) {
        updateThread = thread;
    }
    
    @Override
    public final void run() {
        Notifications.show(updateThread.service.context, 0);
    }
}
