/*
 * Checks that the profile menu's shortcut entry installs a launcher shortcut to another user, and
 * that the shortcut leads back to that user's timeline. The test runs the dialog from the friend's
 * UserTimeline and expects ProfileImageDialog to start. It then reads the last broadcast the
 * application sent: its action, name, square icon and inner intent. Replaying that inner intent
 * through ShortcutUser must start UserTimeline with the @-prefixed screen name.
 */
package jp.r246.twicca.shortcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.users.UserTimelineTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ShortcutUserTest {
    @Test
    public void theProfileMenuPutsAShortcutToTheUserOnTheHomeScreen() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.post(friend, "one");
        server.post(friend, "two");
        Tries.signIn(me);
        UserTimeline profile = UserTimelineTest.open(friend.screenName);
        UserTimelineTest.menu(profile, R.id.DialogShortcut);
        Intent started = UserTimelineTest.runDialog(profile);
        assertEquals(ProfileImageDialog.class.getName(), started.getComponent().getClassName());

        // The install broadcast is the most recent one, so only the last entry is read.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("@" + friend.screenName, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertNotNull(icon);
        // Only squareness is checked; the test fixes no icon size.
        assertEquals(icon.getWidth(), icon.getHeight());

        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Building ShortcutUser from the shortcut's intent stands for tapping the shortcut on the
        // home screen.
        ShortcutUser trampoline = Robolectric.buildActivity(ShortcutUser.class, shortcut).setup().get();
        Intent opened = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(UserTimeline.class.getName(), opened.getComponent().getClassName());
        assertEquals("@" + friend.screenName, opened.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));
    }
}
