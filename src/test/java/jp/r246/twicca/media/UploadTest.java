/*
 * Tests attaching a gallery picture in the composer and handing it to an upload screen. Three
 * paths are covered: YfrogUploadDialog stores a shrunken image and the page link is tweeted,
 * PicUploadDialog posts the tweet itself, and TwippleUploadDialog stores an image and refuses a
 * file that is too large. Before each test, signIn registers Gallery as the "media" provider.
 * attachAndUpload drives the composer until it starts an upload request. upload runs the chosen
 * screen on that request, waits for it to finish and feeds its result back to the composer, as the
 * app's own result delivery would.
 */
package jp.r246.twicca.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.r246.twicca.R;
import jp.r246.twicca.Tries;
import jp.r246.twicca.TryRunner;
import jp.r246.twicca.media.pic.PicUploadDialog;
import jp.r246.twicca.media.twipple.TwippleUploadDialog;
import jp.r246.twicca.media.yfrog.YfrogUploadDialog;
import jp.r246.twicca.statuses.Send;
import stubs.api.ApiServer;
import stubs.api.SideHosts;
import stubs.api.Store;

@RunWith(TryRunner.class)
public class UploadTest {
    private Store.User me;

    @Before
    public void signIn() {
        me = Tries.newUser("me");
        Tries.signIn(me);
        // Content URIs with the "media" authority, such as those Gallery.add returns, resolve to
        // this provider.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    private static Uri picture(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".png");
        // The PNG is all black; only its width and height matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Gallery.add(file, "image/png");
    }

    /** Opens the composer, attaches the gallery item, types the text and taps upload; returns the upload request. */
    private static Intent attachAndUpload(Send send, Uri media, String text) {
        send.findViewById(R.id.StatusUpdateAttachment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogAttachPhoto).performClick();
        // The picker's started intent is answered with RESULT_OK and the gallery URI as its data,
        // as if the user had chosen that picture.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(media));
        ((EditText) send.findViewById(R.id.StatusUpdateEditText)).setText(text);
        send.findViewById(R.id.StatusUpdateSendButton).performClick();
        // The send click starts the upload request in the background, so the test waits until a
        // started activity is queued.
        Tries.waitFor(() -> shadowOf(send).peekNextStartedActivity() != null);
        Intent upload = shadowOf(send).getNextStartedActivity();
        assertEquals("jp.r246.twicca.ACTION_UPLOAD", upload.getAction());
        return upload;
    }

    /** Runs the upload screen the user picked for the request and hands its result back to the composer. */
    private static Activity upload(Class<? extends Activity> screen, Intent request, Send send) {
        // The copy keeps the request's action and extras but targets the chosen upload screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(request).setClass(send, screen));
        // The calling activity is set before setup, so it is already in place when the screen is
        // created.
        shadowOf(controller.get()).setCallingActivity(send.getComponentName());
        Activity dialog = controller.setup().get();
        Tries.waitFor(dialog::isFinishing);
        // The result goes back under the request intent, which the composer started.
        shadowOf(send).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        return dialog;
    }

    @Test
    public void shrinksAPhotoPutsItOnYfrogAndTweetsItsPage() throws IOException {
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        Intent request = attachAndUpload(send, picture(1600, 1200), "my photo");
        upload(YfrogUploadDialog.class, request, send);

        String text = ((EditText) send.findViewById(R.id.StatusUpdateEditText)).getText().toString();
        // The page link is what follows "my photo " in the text the upload left in the composer.
        String page = text.replaceFirst("^my photo ", "").trim();
        SideHosts.Upload stored = ApiServer.start().sideHosts().upload(page);
        assertEquals(me.screenName, stored.screenName);
        // The default setting shrinks the longer side to 640 pixels before the upload.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(stored.data, 0, stored.data.length, bounds);
        // A 1600 by 1200 image shrunk so its longer side is 640 becomes 640 by 480, so the width
        // is 640.
        assertEquals(640, bounds.outWidth);

        // Sending again posts the text with the link as the user's newest tweet.
        send.findViewById(R.id.StatusUpdateSendButton).performClick();
        Tries.waitFor(send::isFinishing);
        assertEquals(text, Tries.server().userTimeline(me, false).get(0).text);
    }

    @Test
    public void postsAPhotoWithItsTweetToTheServiceItself() throws IOException {
        // Unlike the first test, this one sets "status_update.max_width_height" to 0 before
        // composing.
        Tries.prefs().edit().putInt("status_update.max_width_height", 0).commit();
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        Intent request = attachAndUpload(send, picture(300, 200), "straight to the service");
        upload(PicUploadDialog.class, request, send);
        // The upload screen posted the tweet, so the composer closes.
        assertTrue(send.isFinishing());
        assertEquals("straight to the service", Tries.server().userTimeline(me, false).get(0).text);
    }

    @Test
    public void putsAPhotoOnTwippleAndRefusesOneTooLarge() throws IOException {
        Tries.prefs().edit().putInt("status_update.max_width_height", 0).commit();
        Send send = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        upload(TwippleUploadDialog.class, attachAndUpload(send, picture(300, 200), "small"), send);
        String page = ((EditText) send.findViewById(R.id.StatusUpdateEditText)).getText().toString().replaceFirst("^small ", "").trim();
        // The stored upload records the host it was sent to.
        assertEquals("p.twipple.jp", ApiServer.start().sideHosts().upload(page).host);

        File big = File.createTempFile("big", ".jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // The file holds 10 * 1024 * 1024 + 1 = 10,485,761 zero bytes, one byte past 10 MiB.
            out.write(new byte[10 * 1024 * 1024 + 1]);
        }
        Send again = Robolectric.buildActivity(Send.class, new Intent(Intent.ACTION_SEND)).setup().get();
        Activity refused = upload(TwippleUploadDialog.class, attachAndUpload(again, Gallery.add(big, "image/jpeg"), "big"), again);
        // The refused upload ends with RESULT_CANCELED and a toast saying the image is too big.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(refused.getString(R.string.THIS_IMAGE_IS_TOO_BIG), ShadowToast.getTextOfLatestToast());
    }
}
