/*
 * Covers the composer's helper screens: recent hashtags, screen-name completion, references from a
 * replied tweet, page titles for shared links, and location tagging. pick replays a screen the
 * composer started for a result and hands the result back, and tapTagged clicks rows in the latest
 * dialog by tag. Both rely on Robolectric recording started intents instead of running them. The
 * location tests feed a GPS fix through the location manager shadow, and one swaps the geocoder
 * for Gazetteer so the address comes from a fixed list of places.
 */
package jp.r246.twicca.statuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.autocomplete.AutoCompleteDialog;
import jp.r246.twicca.map.MapLocationPicker;
import jp.r246.twicca.recenthashtags.RecentHashTagsDialog;
import jp.r246.twicca.settings.SettingsLocation;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.references.ReferenceMenuDialog;
import jp.r246.twicca.timelines.references.ReferencesDialog;
import stubs.api.ApiServer;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class ComposeAidsTest {
    /**
     * Runs Send's full setup, so it has handled the intent's action and extras before the test
     * touches it.
     */
    private static Send compose(Intent intent) {
        return Robolectric.buildActivity(Send.class, intent).setup().get();
    }

    /** Runs the screen the composer started for a result, lets the user tap in it, and hands the result back. */
    private static Activity pick(Activity caller, Class<? extends Activity> screen, java.util.function.Consumer<Activity> tap) {
        // Fails at once if the caller started a different screen. The tap may itself call pick, as
        // the references test does, because each level reads its own caller's next started intent.
        Intent request = shadowOf(caller).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, request).setup().get();
        tap.accept(shown);
        Tries.waitFor(shown::isFinishing);
        // Result code and intent are passed on as the screen set them, so a cancelled pick reaches
        // the caller too.
        shadowOf(caller).receiveResult(request, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        return shown;
    }

    private static void tapTagged(Object tag) {
        // Searches the latest dialog's whole window and waits, because its rows may appear only
        // after it opens.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Tries.waitFor(() -> root.findViewWithTag(tag) != null);
        root.findViewWithTag(tag).performClick();
    }

    @Test
    public void addsARecentHashtagAndAScreenName() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        server.post(friend, "first");
        server.post(friend, "second");
        Tries.signIn(me);
        // Posting this first puts #tea in the recent hashtags list.
        PostTest.typeAndSend(compose(new Intent(Intent.ACTION_SEND)), "tea time #tea");
        // Home keeps the timeline the name list is read from.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);

        Send send = compose(new Intent(Intent.ACTION_SEND));
        send.findViewById(R.id.StatusUpdateHashtags).performClick();
        // tapTagged finds the row through the latest dialog, not through the activity the lambda
        // receives.
        pick(send, RecentHashTagsDialog.class, dialog -> tapTagged("#tea"));
        // A picked tag is inserted with a trailing space.
        assertEquals("#tea ", PostTest.textOf(send).getText().toString());
        // Typing @ and the first three letters of the name is what makes the composer start
        // AutoCompleteDialog, which pick then asserts.
        PostTest.textOf(send).append("with @" + friend.screenName.substring(0, 3));
        pick(send, AutoCompleteDialog.class, dialog -> tapTagged(friend.screenName));
        // The completion replaces the typed prefix with the full name and a space.
        assertEquals("#tea with @" + friend.screenName + " ", PostTest.textOf(send).getText().toString());
    }

    @Test
    public void addsAReferenceFromTheRepliedTweetAndASharedPagesTitle() {
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        Tries.server().follow(me, friend);
        Tries.server().post(friend, "hello");
        Tries.server().post(friend, "see http://pages.example.com/news");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && home.timelineAdapter.getCount() > 0);
        // Row 0 is the friend's newer post with the link, so the reply is to that tweet.
        home.timelineList.setItemChecked(0, true);
        home.findViewById(R.id.MenuStatusUpdateButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ReplySelected).performClick();
        Send send = compose(shadowOf(home).getNextStartedActivity());
        send.findViewById(R.id.StatusUpdateReference).performClick();
        pick(send, ReferencesDialog.class, list -> {
            ((LinearLayout) list.findViewById(R.id.StatusesContainer)).getChildAt(0).performClick();
            pick(list, ReferenceMenuDialog.class, menu -> ((LinearLayout) menu.findViewById(R.id.StatusDialogUrlContainer))
                    .getChildAt(0).performClick());
        });
        // The URL is inserted after the @name the reply started with, followed by a space.
        assertEquals("@" + friend.screenName + " http://pages.example.com/news ", PostTest.textOf(send).getText().toString());

        // A shared link gets its page's title in front when the setting asks for it.
        Tries.prefs().edit().putBoolean("share.get_page_title", true).commit();
        // The page is served by the test server, so the composer has to fetch it to learn the
        // title.
        String url = ApiServer.start().sideHosts().putPage("/tea", "<html><head><meta charset=\"utf-8\">"
                + "<title>All about tea</title></head><body>...</body></html>");
        Send share = compose(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url));
        // The title arrives after the screen opens, so the test waits for it before comparing the
        // whole text.
        Tries.waitFor(() -> PostTest.textOf(share).getText().toString().startsWith("All about tea"));
        assertEquals("All about tea " + url, PostTest.textOf(share).getText().toString());
    }

    /**
     * Gazetteer replaces the Geocoder for this test only, answering lookups from the places put
     * below.
     */
    @Test
    @Config(shadows = Gazetteer.class)
    public void attachesThePickedPlaceToTheTweet() {
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        Send send = compose(new Intent(Intent.ACTION_SEND));
        // The device's last fix, and what the platform geocoder says of that spot.
        LocationManager locations = (LocationManager) send.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.75);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        // Seen from the fix at 35.5,139.75, Minato is hypot(0.1, 0.05) ≈ 0.11 away and Osaka
        // hypot(0.8, 4.25) ≈ 4.32, so Minato ranks first.
        Gazetteer.put("Minato, Tokyo", 35.6, 139.7);
        Gazetteer.put("Osaka", 34.7, 135.5);
        send.findViewById(R.id.StatusUpdateGPS).performClick();
        // Picking the spot returns the map's result to the composer, which then shows the location
        // dialog read on the next line.
        pick(send, MapLocationPicker.class, map -> map.findViewById(R.id.MapPickSpot).performClick());
        View where = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.CheckBox) where.findViewById(R.id.LocationGeoTagging)).setChecked(true);
        where.findViewById(R.id.LocationAddress).performClick();
        PostTest.typeAndSend(send, " lunch here");

        Store.Status sent = Tries.server().userTimeline(me, false).get(0);
        assertEquals("Minato, Tokyo lunch here", sent.text);
        // The tweet keeps the device fix to within 1e-9, not the place's own 35.6,139.7.
        assertEquals(35.5, sent.lat, 1e-9);
        assertEquals(139.75, sent.lon, 1e-9);
    }

    @Test
    public void thePickerFollowsTheDeviceByGpsAndKeepsTheScreenOnAsLocationSettingsSay() {
        Tries.signIn(Tries.newUser("me"));
        SettingsLocation settings = Robolectric.buildActivity(SettingsLocation.class).setup().get();
        ((Spinner) settings.findViewById(R.id.SettingsLocationSystem)).setSelection(1);
        ((CheckBox) settings.findViewById(R.id.SettingsLocationKeepScreenGPS)).setChecked(true);
        // Both choices are saved before Send opens, so the picker starts with them.
        settings.findViewById(R.id.SettingsSave).performClick();

        // Fine location is granted before the picker starts, so it can listen to the GPS provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Send send = compose(new Intent(Intent.ACTION_SEND));
        LocationManager locations = (LocationManager) send.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send.findViewById(R.id.StatusUpdateGPS).performClick();
        MapLocationPicker map = Robolectric.buildActivity(MapLocationPicker.class, shadowOf(send).getNextStartedActivity()).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.7);
        fix.setLongitude(135.5);
        // The fix is simulated only after the picker is set up, so only a listener it registered
        // can move the camera; idling the main looper delivers the update.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        LatLng at = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
        assertEquals(34.7, at.latitude, 1e-9);
        assertEquals(135.5, at.longitude, 1e-9);
        // The keep-screen-on flag on the picker's window is the effect of the saved checkbox.
        assertTrue((map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
