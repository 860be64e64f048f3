/*
 * Checks that TwitterFook is the activity the package manager picks for browsable twitter.com
 * links, and that it maps each link form to a screen and its extras. Links it does not know go to
 * Home. The favourite and retweet web intents act on the server once confirmed. Each open builds
 * TwitterFook, expects it to finish at once, and returns the intent it started.
 */
package jp.r246.twicca.fook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.favorites.Favorites;
import jp.r246.twicca.favorites.FavoritesCreateDialog;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.retweets.RetweetsByYouTimeline;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.statuses.Status;
import jp.r246.twicca.statuses.StatusesRetweetDialog;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.timelines.dialog.StatusDialogTest;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.webintents.IntentFavorite;
import jp.r246.twicca.webintents.IntentRetweet;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class TwitterFookTest {
    /** Opens the link as the system does (the app's filter takes it) and returns where it routes. */
    private static Intent open(String url, Class<?> expected) {
        // The resolveActivity check shows that the manifest's filter claims the link, not only
        // that TwitterFook copes with it when started directly.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(TwitterFook.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        TwitterFook fook = Robolectric.buildActivity(TwitterFook.class, link).setup().get();
        assertTrue(fook.isFinishing());
        Intent next = shadowOf(fook).getNextStartedActivity();
        // The url is the assertion message, so a failure names the link that routed wrongly.
        assertEquals(url, expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void routesTwitterLinksToTheirScreens() {
        Tries.signIn(Tries.newUser("me"));
        assertEquals("jack", open("https://twitter.com/jack", UserTimeline.class)
                .getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));
        assertEquals(20L, open("https://twitter.com/jack/status/20", Status.class)
                .getLongExtra("jp.r246.twicca.STATUS_ID", 0));
        assertEquals("cats", open("https://twitter.com/search?q=cats", SearchTimeline.class)
                .getStringExtra(Intent.EXTRA_TEXT));
        // %23 decodes to '#', so the search text keeps the hashtag.
        assertEquals("#cats", open("https://twitter.com/search/%23cats", SearchTimeline.class)
                .getStringExtra(Intent.EXTRA_TEXT));
        open("https://twitter.com/jack/lists", ListSubscriptions.class);
        assertEquals("friends", open("https://twitter.com/jack/friends", ListTimeline.class)
                .getStringExtra("jp.r246.twicca.LIST_SLUG"));
        open("https://twitter.com/jack/favorites", Favorites.class);
        // The text and hashtags parameters combine into a single suffix, " hello #cats", with a
        // leading space.
        assertEquals(" hello #cats", open("https://twitter.com/intent/tweet?text=hello&hashtags=cats", Send.class)
                .getStringExtra("jp.r246.twicca.SUFFIX"));
        assertEquals("jack", open("https://twitter.com/intent/user?screen_name=jack", UserTimeline.class)
                .getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"));
        // The retweet timelines exist on API 1 only.
        TwitterEndpoints.useApi11(false);
        open("https://twitter.com/retweets", RetweetsByYouTimeline.class);
    }

    @Test
    public void aLinkItDoesNotKnowGoesHome() {
        Tries.signIn(Tries.newUser("me"));
        open("https://twitter.com/", Home.class);
        // A query string on the root link still does not make it a known link.
        open("https://twitter.com/?lang=ja", Home.class);
    }

    /** Opens the web intent's screen, waits for the tweet and says OK; returns the action's dialog. */
    private static <T extends Activity> T confirm(Activity intentScreen, Class<T> action) {
        // Waits until the tweet has been loaded into the container before pressing OK.
        Tries.waitFor(() -> ((ViewGroup) intentScreen.findViewById(R.id.StatusesContainer)).getChildCount() > 0);
        intentScreen.findViewById(R.id.ButtonOk).performClick();
        // Hands the activity that the OK button started to StatusDialogTest.runChild, which checks
        // it against the expected class.
        T dialog = StatusDialogTest.runChild(intentScreen, action);
        assertTrue(intentScreen.isFinishing());
        return dialog;
    }

    @Test
    public void webIntentsConfirmAndFavouriteOrRetweet() {
        Store server = Tries.server();
        Store.User me = Tries.newUser("me");
        Store.User friend = Tries.newUser("friend");
        long id = server.post(friend, "like or share me");
        Tries.signIn(me);

        Intent favorite = open("https://twitter.com/intent/favorite?tweet_id=" + id, IntentFavorite.class);
        confirm(Robolectric.buildActivity(IntentFavorite.class, favorite).setup().get(), FavoritesCreateDialog.class);
        // The favourite is now recorded on the server for the signed-in user.
        assertTrue(server.isFavourite(me, id));

        Intent retweet = open("https://twitter.com/intent/retweet?tweet_id=" + id, IntentRetweet.class);
        confirm(Robolectric.buildActivity(IntentRetweet.class, retweet).setup().get(), StatusesRetweetDialog.class);
        // The retweet exists on the server and the success toast was shown.
        assertNotNull(server.retweetBy(me, id));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SUCCESSFULLY_RETWEETED),
                ShadowToast.getTextOfLatestToast());
    }
}
