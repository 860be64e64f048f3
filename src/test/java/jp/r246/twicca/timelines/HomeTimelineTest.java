/*
 * Exercises Home's timeline against the Store server: paging, refresh, read-more, the on-disk
 * cache and read position, relative times, the rate-limit menu entry and a refused token. textOf
 * renders one adapter row and reads its tweet text. waitForLoads blocks until the refresh task and
 * the image-cache task are both cleared and at least one row exists, so assertions never see a
 * half-loaded list. The long test chains a load, a refresh, read-more, a destroy and a cold start.
 * The server has lost a tweet by the cold start, so the restarted timeline can only come from the
 * cache.
 */
package jp.r246.twicca.timelines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.ratelimit.RateLimitMonitor;
import jp.r246.twicca.savedsearches.SavedSearchCache;
import jp.r246.twicca.settings.SettingsGeneral;
import jp.r246.twicca.timelines.model.TweetList;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class HomeTimelineTest {
    private static String textOf(Home home, int row) {
        // getView with no view to reuse builds a fresh row from the adapter's current data.
        View view = home.timelineAdapter.getView(row, null, home.timelineList);
        return ((TextView) view.findViewById(R.id.TextTweet)).getText().toString();
    }

    private static void waitForLoads(Home home) {
        Tries.waitFor(() -> home.refreshTask == null && home.imageCacheTask == null
                && home.timelineAdapter.getCount() > 0);
    }

    @Test
    public void readsPagesCachesThemAndKeepsTheReadPosition() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        server.follow(me, friend);
        // Twenty-five friend tweets plus the user's own make 26, more than a 20-tweet page, so
        // read-more has something left to fetch.
        for (int i = 1; i <= 25; i++) {
            server.post(friend, "tweet " + i);
        }
        server.post(me, "my own tweet");
        Tries.signIn(me);

        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        waitForLoads(home);
        // A page is 20; a first load shows all of it.
        assertEquals(20, home.timelineAdapter.getCount());
        // The user's own tweet is newest and tops the list. It is followed by tweet 25 down to
        // tweet 7, 19 tweets, which fill the page of 20.
        assertEquals("my own tweet", textOf(home, 0));
        assertEquals("tweet 25", textOf(home, 1));
        // Row 1's thumbnail must have been written to the cache directory under its file-safe
        // name. This is why waitForLoads also waits for the image task.
        assertTrue(new File(TwiccaApplication.getCacheDirectory(),
                TweetParser.toFileSafeName(home.timelineAdapter.getTweet(1).thumbnailUrl)).exists());
        Tries.waitFor(() -> home.currentUser.hasAccount());
        assertEquals(me.screenName, home.currentUser.account.screenName);
        // Lists and saved searches load as well, and the test waits for both before going on.
        Tries.waitFor(() -> home.listsCache.loaded && SavedSearchCache.getInstance().loaded);

        // The newest tweet shown on the first load is expected to be stored as the read position
        // after the restart below.
        long newestShown = home.timelineAdapter.getTweet(0).tweetId;
        server.post(friend, "tweet 26");
        home.findViewById(R.id.MenuRefreshButton).performClick();
        waitForLoads(home);
        assertEquals("tweet 26", textOf(home, 0));

        home.findViewById(R.id.TimelineFooterReadMore).performClick();
        waitForLoads(home);
        // Read-more fetches tweets older than the oldest shown, so tweet 1 is now the last row.
        assertEquals("tweet 1", textOf(home, home.timelineAdapter.getCount() - 1));

        controller.pause().stop().destroy();
        // With this tweet gone from the server, the restarted Home can show it only by reading the
        // cache.
        server.deleteStatus(newestShown);
        // As after a restart of the process: the cache file is written, the shared timeline gone.
        CountDownLatch saved = new CountDownLatch(1);
        // Tasks on the serial executor run in order, so once this marker has run, any save queued
        // before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        Tries.waitFor(() -> saved.getCount() == 0);
        // Clearing the shared list for timeline 0 removes the in-memory copy, which would
        // otherwise outlive the destroyed activity.
        TweetList.getInstance(0).tweets.clear();
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> again.timelineAdapter.getCount() > 0);
        assertEquals("tweet 26", textOf(again, 0));
        assertEquals("my own tweet", textOf(again, 1));
        // The read position is kept per account, in prefs named "home." followed by the user id.
        assertEquals(newestShown, again.getSharedPreferences("home." + me.id, Context.MODE_PRIVATE)
                .getLong("status_id.read", 0));
    }

    @Test
    public void aNewUsersOneTweetShowsWithItsAge() {
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The new user has no tweets yet, so this first refresh ends empty. waitForLoads cannot be
        // used here because it needs a row.
        Tries.waitFor(() -> home.refreshTask == null);
        Tries.server().post(me, "my first tweet");
        home.findViewById(R.id.MenuRefreshButton).performClick();
        waitForLoads(home);
        assertEquals(1, home.timelineAdapter.getCount());
        assertEquals("my first tweet", textOf(home, 0));
        long posted = home.timelineAdapter.getTweet(0).createdAt;
        // The age text is read only after at least a second has passed, and at that point it must
        // still be the under-ten-seconds wording.
        Tries.waitFor(() -> System.currentTimeMillis() - posted >= 1000);
        View row = home.timelineAdapter.getView(0, null, home.timelineList);
        assertEquals("less than 10 seconds ago", ((TextView) row.findViewById(R.id.TextTime)).getText().toString());
    }

    @Test
    public void theMenuShowsTheRateLimitOfTheLastRead() {
        Store.User me = Tries.newUser("me");
        Tries.server().post(me, "one");
        Tries.server().post(me, "two");
        Tries.signIn(me);
        // The menu offers the rate limit on API 1 only, which the general settings switch to.
        SettingsGeneral general = Robolectric.buildActivity(SettingsGeneral.class).setup().get();
        ((CheckBox) general.findViewById(R.id.SettingsGeneralApi11)).setChecked(false);
        general.findViewById(R.id.SettingsSave).performClick();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitForLoads(home);

        home.openOptionsMenu();
        Menu menu = shadowOf(home).getOptionsMenu();
        // The menu item with id 15 must be visible. Performing it shows the toast checked below,
        // and its visibility depends on the API setting changed above.
        assertTrue(menu.findItem(15).isVisible());
        menu.performIdentifierAction(15, 0);
        String shown = ShadowToast.getTextOfLatestToast();
        RateLimitMonitor limits = RateLimitMonitor.getInstance();
        // After the loads, the monitor holds a limit of 350 and a lower remaining count, which the
        // toast must quote.
        assertEquals(350, limits.limit);
        assertTrue(limits.remaining < 350);
        assertTrue(shown, shown.startsWith("API requests remaining: " + limits.remaining + " / 350 (resets at "));
    }

    @Test
    public void aRefusedTokenIsShownAsAnError() {
        Store.User me = Tries.newUser("me");
        Tries.signIn(me);
        // Both the stored token and the signer's in-memory token are replaced, so requests are
        // signed with a token the server refuses.
        Tries.prefs().edit().putString("account.oauth.token", "revoked").commit();
        OAuthSigner.setAccessToken("revoked");

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Tries.waitFor(() -> home.refreshTask == null && ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.OOPS_SOMETHING_WENT_WRONG_TRY_AGAIN_IN_A_MINUTE),
                ShadowToast.getTextOfLatestToast());
        // The failed first load leaves the adapter with no rows.
        assertEquals(0, home.timelineAdapter.getCount());
    }
}
