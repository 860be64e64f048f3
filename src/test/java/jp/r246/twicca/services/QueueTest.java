/*
 * Tests posting through a file queue. With async posting on, the composer writes the tweet into
 * the queue directory under the cache dir and starts StatusUpdateService, which the tests then run
 * by hand. A post that fails leaves exactly one file ending in .status_update_failed and a
 * notification. Starting StatusUpdateService again resends that post, and StatusCleanService
 * deletes it. Both services work on threads exposed as static fields, so the tests wait for those
 * fields to go back to null as well as for the directory to change.
 */
package jp.r246.twicca.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.statuses.Send;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class QueueTest {
    private Store.User me;
    /**
     * The directory that the composer and both services share. Tests judge progress only by the
     * file names in it.
     */
    private File queue;

    @Before
    public void signIn() {
        me = Tries.newUser("me");
        Tries.signIn(me);
        // The flag is committed before any composer is built, so every post in these tests goes
        // through the queue.
        Tries.prefs().edit().putBoolean("status_update.post_async", true).commit();
        queue = AppConstants.getQueueDir(RuntimeEnvironment.getApplication().getCacheDir());
    }

    /** Posts through the composer, which queues the tweet and starts the sending service; returns that start. */
    private Intent queuePost(String text) {
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        ((android.widget.EditText) send.findViewById(R.id.StatusUpdateEditText)).setText(text);
        send.findViewById(R.id.StatusUpdateSendButton).performClick();
        Tries.waitFor(send::isFinishing);
        // Exactly one file is expected here, which lets failedOnly later pick out the failed copy
        // of this post.
        assertEquals(1, queue.list().length);
        return shadowOf(send).getNextStartedService();
    }

    private static void run(Class<? extends android.app.Service> service, Intent start) {
        // Creates the service and delivers one start with flags 0 and start id 1. The service is
        // not destroyed afterwards.
        Robolectric.buildService(service, start).create().startCommand(0, 1);
    }

    private String failedOnly() {
        String[] names = queue.list();
        // Returns null while the queue holds no file or more than one, or while its only file
        // lacks the failed suffix, so the waits keep polling.
        return names.length == 1 && names[0].endsWith(".status_update_failed") ? names[0] : null;
    }

    @Test
    public void sendsAQueuedPost() {
        Intent start = queuePost("sent from the queue");
        assertEquals(StatusUpdateService.class.getName(), start.getComponent().getClassName());
        run(StatusUpdateService.class, start);
        Tries.waitFor(() -> queue.list().length == 0);
        assertEquals("sent from the queue", Tries.server().userTimeline(me, false).get(0).text);
    }

    @Test
    public void keepsAFailedPostAndSendsItOnRetry() {
        // With access revoked, the server refuses the post.
        Tries.server().setAccess(me, false);
        run(StatusUpdateService.class, queuePost("not lost"));
        // The wait also checks that the thread is null, so the service has finished with the file
        // before the test inspects the notification.
        Tries.waitFor(() -> failedOnly() != null && StatusUpdateService.updateThread == null);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 1 is expected once the post has failed.
        assertNotNull(shadowOf(notifications).getNotification(1));

        // The notification's retry starts the service again.
        Tries.server().setAccess(me, true);
        // This start has no extras, so the service has to find the failed post in the queue by
        // itself.
        run(StatusUpdateService.class, new Intent(RuntimeEnvironment.getApplication(), StatusUpdateService.class));
        Tries.waitFor(() -> queue.list().length == 0);
        assertEquals("not lost", Tries.server().userTimeline(me, false).get(0).text);
    }

    @Test
    public void discardsFailedPosts() {
        Tries.server().setAccess(me, false);
        run(StatusUpdateService.class, queuePost("to be discarded"));
        Tries.waitFor(() -> failedOnly() != null && StatusUpdateService.updateThread == null);
        // Swiping the notification away starts the clean service.
        run(StatusCleanService.class, new Intent(RuntimeEnvironment.getApplication(), StatusCleanService.class));
        Tries.waitFor(() -> queue.list().length == 0 && StatusCleanService.cleanThread == null);
        // The timeline stays empty, so the discarded post was never sent.
        assertEquals(0, Tries.server().userTimeline(me, false).size());
    }
}
