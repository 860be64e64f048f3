/*
 * Checks that the search screen sets an NFC push message callback only after a search has run, and
 * that the beamed URI follows whichever query was sent last. The stub server is seeded with tweets
 * and the NFC system feature is turned on. The search screen is reached through Home's menu. The
 * query box and send button are then driven twice, and the callback is read back from the shadowed
 * adapter after each search.
 */
package jp.r246.twicca.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class NfcPushTest {
    /**
     * Invokes the callback the way the framework would, with a null event. It asserts that the
     * message holds exactly one record and returns that record's URI as a string, so the
     * assertions compare plain text.
     */
    private static String beamed(NfcAdapter.CreateNdefMessageCallback callback) {
        NdefMessage message = callback.createNdefMessage(null);
        assertEquals(1, message.getRecords().length);
        return message.getRecords()[0].toUri().toString();
    }

    @Test
    public void aSearchBeamsItsTwitterPageAndFollowsTheNextQuery() {
        Store.User someone = Tries.newUser("someone");
        Tries.server().post(someone, "#kittens photo 1");
        Tries.server().post(someone, "#kittens photo 2");
        Tries.server().post(someone, "ramen time");
        Tries.signIn(Tries.newUser("me"));
        // A phone with NFC (Robolectric's default device has none, where the app pushes nothing).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(5);
        // Home's menu item starts an activity, and its intent is replayed here to build a real
        // SearchTimeline.
        Intent intent = shadowOf(home).getNextStartedActivity();
        SearchTimeline search = Robolectric.buildActivity(SearchTimeline.class, intent).setup().get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(search);
        // No query has run yet, so no callback is registered and nothing would be pushed.
        assertNull(shadowOf(adapter).getNdefPushMessageCallback());

        ((EditText) search.findViewById(R.id.SearchQueryText)).setText("#kittens");
        search.findViewById(R.id.SearchSendQueryButton).performClick();
        // Waits for the refresh to end and rows to arrive, since the callback is only expected
        // once a search has completed.
        Tries.waitFor(() -> search.refreshTask == null && search.timelineAdapter.getCount() > 0);
        NfcAdapter.CreateNdefMessageCallback callback = shadowOf(adapter).getNdefPushMessageCallback();
        // The hash sign of "#kittens" appears percent-encoded as %23 in the search path.
        assertEquals("http://twitter.com/search/%23kittens", beamed(callback));

        ((EditText) search.findViewById(R.id.SearchQueryText)).setText("ramen");
        search.findViewById(R.id.SearchSendQueryButton).performClick();
        // The callback is read from the adapter again rather than reused, because the expected URI
        // must now carry "ramen" instead of the first query.
        Tries.waitFor(() -> search.refreshTask == null);
        assertEquals("http://twitter.com/search/ramen", beamed(shadowOf(adapter).getNdefPushMessageCallback()));
    }
}
