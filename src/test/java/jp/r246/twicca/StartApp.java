package jp.r246.twicca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.Home;
import stubs.api.Store;

/**
 * Starts the app in Robolectric as the launcher does, with the API server stand-in, follows the
 * screens it opens by itself and prints what the first one shows (target/first-screen.png).
 * With -Dtry.pin=PIN it goes on: accepts the agreement, signs in behind the key check with that
 * PIN and shows the home timeline (target/home.png); -Dtry.tweets="one;two" has a followed user
 * post those tweets first. Run by the README's start command, not by the test run.
 */
@RunWith(TryRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Store server = Tries.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The first activity that answers the launcher intent is the one started.
        String start = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + start);

        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                launcher.setClassName(RuntimeEnvironment.getApplication(), start)).setup();
        Activity screen = follow(home.get());
        show(screen, "first-screen.png");
        // One decode on the main thread first: the native graphics set-up can hang when two
        // threads (Home's rows and the avatar download) make the first decode at once.
        BitmapFactory.decodeFile(new File("target", "first-screen.png").getPath());

        String pin = System.getProperty("try.pin");
        if (pin == null) {
            return;
        }
        // At this point the followed screen is expected to be the licence agreement.
        screen.findViewById(R.id.ButtonAccept).performClick();
        // Robolectric does not deliver activity results, so Home is handed the agreement's result
        // as the system would.
        shadowOf(home.get()).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        System.out.println("The key server refuses this build; the try signs in with a consumer secret of its own.");
        OAuthSigner.setConsumerSecret(Tries.CONSUMER_SECRET);
        // Pausing and resuming Home lets it open its next screen, which follow then picks up.
        home.pause().resume();
        Activity account = follow(home.get());
        account.findViewById(R.id.ButtonSignIn).performClick();
        // The key and token requests run on background tasks, so the test waits until the sign-in
        // screen closes.
        Tries.waitFor(account::isFinishing);
        // The next started activity is the browser intent, whose data is the authorize URL with
        // the request token.
        System.out.println("Authorize page: " + shadowOf(account).getNextStartedActivity().getDataString());
        // SettingsAccount finishes only after it has a request token, so finishing stands for
        // RESULT_OK.
        shadowOf(home.get()).receiveResult(account.getIntent(), account.isFinishing()
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);

        home.pause().resume();
        Activity pinScreen = follow(home.get());
        ((EditText) pinScreen.findViewById(R.id.TextPIN)).setText(pin);
        pinScreen.findViewById(R.id.ButtonRegist).performClick();
        Tries.waitFor(pinScreen::isFinishing);
        // The screen name is read from the preferences that the PIN screen has written.
        String screenName = Tries.prefs().getString("account.user.screen_name", null);
        System.out.println("Signed in as @" + screenName);

        String tweets = System.getProperty("try.tweets");
        if (tweets != null) {
            Store.User friend = Tries.newUser("friend");
            // The signed-in user follows the new user so those tweets show on the home timeline.
            server.follow(server.userByScreenName(screenName), friend);
            // Split on ";", so a tweet cannot contain one. Empty pieces in the middle are posted,
            // but trailing ones are dropped.
            for (String text : tweets.split(";")) {
                server.post(friend, text);
            }
        }
        // A full stop and restart makes Home refresh with the new tweets.
        home.pause().stop().restart().start().resume();
        // Home clears refreshTask when its refresh is done, so the picture is taken after that.
        Tries.waitFor(() -> home.get().refreshTask == null);
        show(home.get(), "home.png");
    }

    /** The screen that the given one opened by itself, if any, else the given one. */
    private static Activity follow(Activity screen) throws Exception {
        Intent next;
        // An intent without a component, such as the browser's ACTION_VIEW, ends the chain.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
            System.out.println(screen.getClass().getSimpleName() + " opened " + next.getComponent().getShortClassName());
            // Each followed screen is fully set up, so it can open the next one by itself.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        return screen;
    }

    private static void show(Activity screen, String picture) throws Exception {
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);

        // Fixed 480x800 frame: measured exactly, laid out and drawn into a bitmap of the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", picture);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
