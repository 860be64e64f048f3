/*
 * Checks the cache cleanup end to end. It schedules the alarm, fires its PendingIntent, starts the
 * service the alarm names, waits for the cleanup thread to end, and then checks which files
 * remain.
 */
package jp.r246.twicca.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.TwiccaApplication;

@RunWith(TryRunner.class)
public class CacheClearTest {
    /**
     * Writes a three-byte file into the app's cache directory and moves its modification time back
     * by ageMillis, which the cleanup compares against the lifetime.
     */
    private static File image(String name, long ageMillis) throws Exception {
        File file = new File(TwiccaApplication.getCacheDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void theAlarmDeletesTheImagesOlderThanTheLifetime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tries.prefs().edit().putInt("cache.lifetime", 1).commit(); // six hours
        // Against the six-hour lifetime, seven hours old is past it and five hours is within it.
        // .nomedia is just as old but must survive.
        File old = image("old_normal.png", 7 * 60 * 60 * 1000L);
        File recent = image("recent_normal.png", 5 * 60 * 60 * 1000L);
        File noMedia = image(".nomedia", 7 * 60 * 60 * 1000L);

        CacheClearService.scheduleCleanup(app);
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CacheClearService.class.getName(), started.getComponent().getClassName());
        CacheClearService service = Robolectric.buildService(CacheClearService.class, started)
                .create().startCommand(0, 1).get();
        // The service clears cleanupThread when its worker ends, so null means the cleanup has
        // finished.
        Tries.waitFor(() -> CacheClearService.cleanupThread == null);

        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(noMedia.exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
