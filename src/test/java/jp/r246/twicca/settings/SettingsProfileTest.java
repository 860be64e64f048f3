/*
 * Drives a full profile edit against the stub server. It seeds the user's profile and two posts,
 * signs in, reaches the own UserTimeline through a Home menu click, and opens SettingsProfile from
 * that timeline's edit-profile menu. The edit screen must first show the stored location, web
 * address and bio. The test then overwrites all four text fields and returns a 64x64 red PNG as
 * the picked icon. After saving, a freshly built UserTimeline for the same screen name must show
 * the new texts, and the icon URL the server reports must be the account's thumbnail and decode to
 * a red pixel.
 */
package jp.r246.twicca.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.users.UserTimelineTest;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class SettingsProfileTest {
    /**
     * Casts without checking, so every id passed here must belong to an EditText in that screen's
     * layout.
     */
    private static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    @Test
    public void editingTheOwnProfileChangesWhatTheProfileShows() throws Exception {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        server.updateProfile(me, "Old Name", "http://old.example/", "Kyoto", "old bio");
        // The posts give the user timeline rows to load; the waits below treat a non-empty adapter
        // as loaded.
        server.post(me, "one");
        server.post(me, "two");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The intent Home starts from this menu click is the one built into the UserTimeline on
        // the next line.
        shadowOf(home).clickMenuItem(8);
        UserTimeline own = Robolectric.buildActivity(UserTimeline.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Tries.waitFor(() -> own.refreshTask == null && own.timelineAdapter.getCount() > 0);
        UserTimelineTest.menu(own, R.id.DialogEditProfile);

        SettingsProfile edit = Robolectric.buildActivity(SettingsProfile.class, shadowOf(own).getNextStartedActivity()).setup().get();
        // Waits for the name field to fill before reading the others, since the screen fills its
        // fields after it opens.
        Tries.waitFor(() -> field(edit, R.id.SettingsTwitterName).length() > 0);
        assertEquals("Kyoto", field(edit, R.id.SettingsTwitterLocation).getText().toString());
        assertEquals("http://old.example/", field(edit, R.id.SettingsTwitterWeb).getText().toString());
        assertEquals("old bio", field(edit, R.id.SettingsTwitterBio).getText().toString());
        field(edit, R.id.SettingsTwitterName).setText("New Name");
        field(edit, R.id.SettingsTwitterLocation).setText("Nara");
        field(edit, R.id.SettingsTwitterWeb).setText("http://new.example/");
        field(edit, R.id.SettingsTwitterBio).setText("new bio");

        edit.findViewById(R.id.SettingsTwitterIconSelect).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked image is written as a real PNG file in the app cache, so the screen can read
        // it back through a file Uri as it would read a picker's result.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file Uri with RESULT_OK against the very intent the screen started, which is
        // how the shadow routes the result to it.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        edit.findViewById(R.id.SettingsSave).performClick();
        // Saving finishes the screen, and the toast is checked only once it is finishing.
        Tries.waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.YOUR_PROFILE_WAS_UPDATED), ShadowToast.getTextOfLatestToast());

        // A new UserTimeline is built from just the screen name extra, so what it shows comes from
        // the server and not from the screen opened earlier.
        Intent ownAgain = new Intent().putExtra("jp.r246.twicca.USER_SCREEN_NAME", me.screenName);
        UserTimeline again = Robolectric.buildActivity(UserTimeline.class, ownAgain).setup().get();
        Tries.waitFor(() -> again.refreshTask == null && again.timelineAdapter.getCount() > 0);
        assertEquals("New Name", UserTimelineTest.text(again, R.id.UserNameText));
        assertEquals("Nara", UserTimelineTest.text(again, R.id.UserLocationText));
        assertEquals("http://new.example/", UserTimelineTest.text(again, R.id.UserWebText));
        assertEquals("new bio", UserTimelineTest.text(again, R.id.UserBioText));
        String iconUrl = me.profileImageUrl();
        // Passing the URL as the message prints it if the check fails.
        assertTrue(iconUrl, iconUrl.contains("avatar_1"));
        assertEquals(iconUrl, again.currentUser.account.thumbnailUrl);
        try (InputStream in = new URL(iconUrl).openStream()) {
            // The whole 64x64 image was filled red, so pixel (5,5) is red only if the uploaded
            // bytes, rather than some other icon, are what the URL serves.
            assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(5, 5));
        }
    }
}
