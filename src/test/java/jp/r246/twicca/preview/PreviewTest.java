package jp.r246.twicca.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.base.view.PinchZoomImageView;
import stubs.api.ImageHosts;

@RunWith(TryRunner.class)
public class PreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageHosts hosts = Tries.imageHosts();

    @Before
    public void signIn() {
        Tries.signIn(Tries.newUser("viewer"));
    }

    /** Starts the URL the way the app's URL chip does: VIEW, kept inside the app, through the manifest. */
    private Activity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no viewer takes " + url, info);
        return start(intent.setClassName(app, info.activityInfo.name));
    }

    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the viewer to show its image and returns the image view. */
    private static PinchZoomImageView shown(Activity viewer) {
        View box = viewer.findViewById(R.id.ImageContainer);
        Tries.waitFor(() -> viewer.isFinishing() || box.getVisibility() == View.VISIBLE);
        assertFalse(viewer.getClass().getSimpleName() + ": " + ShadowToast.getTextOfLatestToast(), viewer.isFinishing());
        PinchZoomImageView image = viewer.findViewById(R.id.ImagePreview);
        assertNotNull(image.getDrawable());
        return image;
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Puts the image, opens the link and checks its viewer showed it after fetching the URL. */
    private void showsImage(String service, String id, String link, String fetched) {
        hosts.putImage(service, id, 40);
        shown(open(link));
        assertTrue(link + " fetched " + hosts.requests(), hosts.requests().contains(fetched));
    }

    @Test
    public void anImageLinkOpensInItsViewerWhichRotatesAndOpensThePage() {
        hosts.putImage("flickr", "5301", 64);
        Activity viewer = open("http://www.flickr.com/photos/someone/5301/");
        PinchZoomImageView image = shown(viewer);
        assertTrue(hosts.requests().contains("api.flickr.com/services/rest/?method=flickr.photos.getInfo"
                + "&api_key=YOUR_FLICKR_API_KEY&photo_id=5301"));
        assertTrue(hosts.requests().contains("farm1.static.flickr.com/7/5301_s5301_z.jpg"));

        String before = image.getImageMatrix().toString();
        viewer.findViewById(R.id.ButtonRight).performClick();
        assertNotEquals(before, image.getImageMatrix().toString());
        viewer.findViewById(R.id.ButtonLeft).performClick();
        assertEquals(before, image.getImageMatrix().toString());

        viewer.findViewById(R.id.ButtonOpen).performClick();
        Intent browser = nextStarted(viewer);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://m.flickr.com/#/photos/someone/5301/", browser.getDataString());
        assertTrue(viewer.isFinishing());

        Activity gone = open("http://ow.ly/i/gone1");
        Tries.waitFor(gone::isFinishing);
        assertEquals(app.getString(R.string.FAILED_TO_LOAD_CONTENT), ShadowToast.getTextOfLatestToast());
    }
}
