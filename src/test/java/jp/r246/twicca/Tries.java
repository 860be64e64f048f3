package jp.r246.twicca;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.profile.accounts.Account;
import jp.r246.twicca.profile.accounts.AccountStore;
import stubs.api.ApiServer;
import stubs.api.BillingBackend;
import stubs.api.ImageHosts;
import stubs.api.Store;

/**
 * Shared by the tests: the API server stand-in, a session begun behind the app's checks, and
 * waiting for the app's background tasks.
 */
public final class Tries {
    /** The key server refuses every build here, so tries use a consumer secret of their own. */
    public static final String CONSUMER_SECRET = "made-up-consumer-secret";
    /**
     * One counter for the whole process, so screen names stay distinct across tests: newUser("me")
     * twice gives "me1" and then "me2".
     */
    private static final AtomicInteger names = new AtomicInteger();

    private Tries() {
    }

    public static Store server() {
        return ApiServer.start().store();
    }

    /** The billing backend stand-in, served beside the API. */
    public static BillingBackend billing() {
        return ApiServer.start().billing();
    }

    /** The image hosts stand-in, served beside the API. */
    public static ImageHosts imageHosts() {
        return ApiServer.start().imageHosts();
    }

    /** A new user on the server, with a screen name no other test has used. */
    public static Store.User newUser(String prefix) {
        return server().createUser(prefix + names.incrementAndGet());
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("twicca", Context.MODE_PRIVATE);
    }

    /** Leaves the app as a finished sign-in does: agreement accepted, the account stored and active. */
    public static void signIn(Store.User user) {
        server();
        OAuthSigner.setConsumerSecret(CONSUMER_SECRET);
        Account account = new Account();
        account.id = user.id;
        account.screenName = user.screenName;
        account.accessToken = user.accessToken;
        account.accessTokenSecret = user.accessTokenSecret;
        AccountStore.getInstance(RuntimeEnvironment.getApplication()).save(account);
        // The account goes into AccountStore, into the flat "account.*" preferences and into
        // OAuthSigner, so every reader sees the same session. commit() writes before returning, so
        // the screens built next read these values.
        prefs().edit().putInt("eula.version", 1).putInt("popup.version", 1200)
                .putString("account.oauth.token", user.accessToken)
                .putString("account.oauth.token_secret", user.accessTokenSecret)
                .putLong("account.user.id", user.id)
                .putString("account.user.screen_name", user.screenName).commit();
        OAuthSigner.setAccessToken(user.accessToken);
        OAuthSigner.setAccessTokenSecret(user.accessTokenSecret);
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    public static void waitFor(BooleanSupplier done) {
        // A 15-second wall-clock deadline. It is checked only after a condition check, so the
        // condition is always tried at least once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything posted to the main thread, including the results that
            // background tasks post back; most conditions wait on those.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // A short pause between polls gives the background threads time to reach the
                // server.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure; the thread's interrupt flag is not
                // restored.
                throw new AssertionError(e);
            }
        }
    }
}
