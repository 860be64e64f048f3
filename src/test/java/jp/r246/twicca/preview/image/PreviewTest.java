/*
 * Exercises the image and video preview screens against stub image hosts. Links are routed the way
 * a VIEW intent resolves inside the app, and the matching activity is built with Robolectric.
 * shown() then waits until the image container is visible or the screen has finished.
 * hosts.requests() records every URL the viewers fetched, so most cases check that one link form
 * leads to the expected image or API URL. Other cases cover rotation, the open button, video
 * hand-off, local files, profile icons and short-link expansion.
 */
package jp.r246.twicca.preview.image;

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
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.users.UserTimelineTest;
import stubs.api.ImageHosts;

@RunWith(TryRunner.class)
public class PreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ImageHosts hosts = Tries.imageHosts();

    @Before
    public void signIn() {
        // Every case runs signed in, before any viewer is opened.
        Tries.signIn(Tries.newUser("viewer"));
    }

    /** Starts the URL the way the app's URL chip does: VIEW, kept inside the app, through the manifest. */
    private Activity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Implicit activity starts carry CATEGORY_DEFAULT, and setPackage confines resolution to
        // this app's own activities.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // A null ResolveInfo means no manifest filter accepts the URL; the failure message names
        // that URL.
        assertNotNull("no viewer takes " + url, info);
        // The resolved activity name becomes the explicit component, which start() loads by class
        // name.
        return start(intent.setClassName(app, info.activityInfo.name));
    }

    private static Activity start(Intent intent) {
        try {
            // The class is loaded from the intent's component. A missing class fails the test as
            // an AssertionError, not as a checked exception.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the viewer to show its image and returns the image view. */
    private static PinchZoomImageView shown(Activity viewer) {
        View box = viewer.findViewById(R.id.ImageContainer);
        // Either outcome ends the wait. A finishing viewer means loading failed, and the next
        // assertion then reports the viewer's name and the latest toast.
        Tries.waitFor(() -> viewer.isFinishing() || box.getVisibility() == View.VISIBLE);
        assertFalse(viewer.getClass().getSimpleName() + ": " + ShadowToast.getTextOfLatestToast(), viewer.isFinishing());
        PinchZoomImageView image = viewer.findViewById(R.id.ImagePreview);
        // A drawable proves a bitmap was actually set, not just that the container became visible.
        assertNotNull(image.getDrawable());
        return image;
    }

    private static Intent nextStarted(Activity activity) {
        // Asserts that an activity was started, so callers can use the intent without a null
        // check.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Puts the image, opens the link and checks its viewer showed it after fetching the URL. */
    private void showsImage(String service, String id, String link, String fetched) {
        // Registers the image under the service and id first, so the viewer's fetch finds it. The
        // link form must then make the viewer request the given URL.
        hosts.putImage(service, id, 40);
        shown(open(link));
        assertTrue(link + " fetched " + hosts.requests(), hosts.requests().contains(fetched));
    }

    @Test
    public void anImageLinkOpensInItsViewerWhichRotatesAndOpensThePage() {
        hosts.putImage("flickr", "5301", 64);
        Activity viewer = open("http://www.flickr.com/photos/someone/5301/");
        PinchZoomImageView image = shown(viewer);
        // Flickr is reached in two steps: the REST getInfo call for the photo id, then the static
        // image URL it leads to.
        assertTrue(hosts.requests().contains("api.flickr.com/services/rest/?method=flickr.photos.getInfo"
                + "&api_key=YOUR_FLICKR_API_KEY&photo_id=5301"));
        assertTrue(hosts.requests().contains("farm1.static.flickr.com/7/5301_s5301_z.jpg"));

        // Matrices are compared as strings. One right turn must change the matrix, and one left
        // turn must restore it exactly.
        String before = image.getImageMatrix().toString();
        viewer.findViewById(R.id.ButtonRight).performClick();
        assertNotEquals(before, image.getImageMatrix().toString());
        viewer.findViewById(R.id.ButtonLeft).performClick();
        assertEquals(before, image.getImageMatrix().toString());

        // The open button sends VIEW with the page URL, here rewritten to the m.flickr.com form,
        // and finishes the viewer.
        viewer.findViewById(R.id.ButtonOpen).performClick();
        Intent browser = nextStarted(viewer);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://m.flickr.com/#/photos/someone/5301/", browser.getDataString());
        assertTrue(viewer.isFinishing());

        // "gone1" was never put on the stub hosts, so the load fails, the viewer finishes and the
        // load-failure toast shows.
        Activity gone = open("http://ow.ly/i/gone1");
        Tries.waitFor(gone::isFinishing);
        assertEquals(app.getString(R.string.FAILED_TO_LOAD_CONTENT), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostsWithImageUrlsTakeTheIdFromEachLinkForm() {
        // The hatena id "abc/20100101123456" is split: the first letter "a", the user "abc", the
        // first eight digits "20100101" as a folder, and the full number as the file name.
        showsImage("hatena", "abc/20100101123456", "http://f.hatena.ne.jp/mobile/abc/20100101123456",
                "img.f.hatena.ne.jp/images/fotolife/a/abc/20100101/20100101123456.jpg");
        showsImage("owly", "3Xk9", "http://ow.ly/i/3Xk9", "static.ow.ly/photos/normal/3Xk9.jpg");
        showsImage("movapic", "2011a", "http://movapic.com/pic/2011a", "image.movapic.com/pic/m_2011a.jpeg");
        showsImage("molome", "7Fq", "http://molo.me/p/7Fq", "molo.me/photos/pop_big/7Fq");
        showsImage("imgly", "Ab1", "http://img.ly/Ab1", "img.ly/show/medium/Ab1");
        // The short img.ly form and the show/large form both end up fetching show/medium.
        showsImage("imgly", "Ab2", "http://img.ly/show/large/Ab2", "img.ly/show/medium/Ab2");
        showsImage("yfrog", "h4sdkj", "http://yfrog.co.uk/h4sdkj", "yfrog.com/h4sdkj:iphone");
        showsImage("twipple", "Xy12", "http://p.twipple.jp/Xy12", "p.twipple.jp/show/large/Xy12");
        showsImage("twitgoo", "1ab", "http://twitgoo.com/1ab/mini", "twitgoo.com/1ab/img");
        // twitgoo accepts both the /mini suffix and the show/thumb path, and each fetches /img.
        showsImage("twitgoo", "1ac", "http://twitgoo.com/show/thumb/1ac", "twitgoo.com/1ac/img");
        showsImage("hanakuro", "h0k", "http://8796.jp/tw/h0k", "8796.jp/t/h0k.jpg");
    }

    @Test
    public void hostsWithPagesOrApisFindTheImageThere() {
        showsImage("photozou", "4567", "http://m.photozou.jp/photo/show/123/4567", "photozou.jp/p/img/4567");
        // photozou first asks its photo_info API and only then fetches the image.
        assertTrue(hosts.requests().contains("api.photozou.jp/rest/photo_info?photo_id=4567"));
        // Short links carry the photo ID in base 58: "2c" is 1 * 58 + 11.
        showsImage("flickr", "69", "http://flic.kr/p/2c", "farm1.static.flickr.com/7/69_s69_z.jpg");
        showsImage("moby", "8123", "http://mobypicture.com/user/bob/view/8123", "img.mobypicture.com/8123_view.jpg");
        assertTrue(hosts.requests().contains("www.mobypicture.com/user/bob/view/8123"));
        showsImage("fxcamera", "Qw3", "http://www.fxc.am/p/Qw3", "fxc.am/img/Qw3.jpg");
        // The misawa viewer component is enabled first so that open() can resolve the link to it.
        jp.r246.twicca.net.ComponentUtils.setComponentEnabled(true, app, JigokuNoMisawaImageViewer.class, false);
        showsImage("misawa", "777", "http://jigokuno.com/?eid=777", "jigokuno.img.jugem.jp/777_1.png");
    }

    @Test
    public void theOldestViewersFindTheirHostsImages() {
        showsImage("brizzly", "B1", "http://brizzly.com/pic/B1", "pics.brizzly.com/thumb_lg_B1.jpg");
        showsImage("decoty", "D1", "http://decoty.jp/m/D1",
                "decoty.jp/api/GetMessageImage?width=240&height=800&format=PNG&m=D1");
        // lockerz, plixi and tweetphoto links are not fetched directly; the link itself is
        // percent-encoded into an imagefromurl API query.
        showsImage("lockerz", "L1", "http://lockerz.com/s/L1",
                "api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=http%3A%2F%2Flockerz.com%2Fs%2FL1");
        showsImage("plixi", "P1", "http://plixi.com/p/P1",
                "api.plixi.com/api/tpapi.svc/imagefromurl?size=medium&url=http%3A%2F%2Fplixi.com%2Fp%2FP1");
        showsImage("tweetphoto", "123", "http://tweetphoto.com/123",
                "tweetphotoapi.com/api/TPAPI.svc/imagefromurl?size=medium&url=http%3A%2F%2Ftweetphoto.com%2F123");
        showsImage("viame", "v1", "http://via.me/-v1", "via.me/-v1/thumb/r600x600");
        showsImage("lightbox", "Lb1", "http://lightbox.com/Lb1", "lightbox.com/photos/Lb1_lrg.jpg");
        showsImage("photomemo", "55", "http://photomemo.jp/someone/55", "photomemo.jp/show_image/show_image/55.jpg");
        showsImage("picplz", "Pz1", "http://picplz.com/Pz1", "picplz.com/Pz1/thumb/800");
        // The long picplz user/pic form reduces to the same thumb/800 request as the short form.
        showsImage("picplz", "Pz2", "http://picplz.com/user/someone/pic/Pz2/", "picplz.com/Pz2/thumb/800");
        showsImage("postly", "Po1", "http://post.ly/Po1", "posterous.com/getfile/Po1.jpg");
        showsImage("streamzoo", "Sz1", "http://streamzoo.com/i/Sz1", "streamzoo.com/media/Sz1.jpg");
    }

    @Test
    public void mediaPreviewersShowEveryPhotoOfTheLink() {
        stubs.api.Store.User author = Tries.newUser("author");
        // The stub tweet gets two media URLs, and the previewer is started explicitly with the
        // photo/1 page URL typed text/html.
        stubs.api.Store.Status tweet = Tries.server().status(Tries.server().post(author, "two photos"));
        tweet.media.add("http://pbs.twimg.com/media/Tw1.png");
        tweet.media.add("http://pbs.twimg.com/media/Tw2.png");
        hosts.putImage("twitter", "Tw1", 40);
        hosts.putImage("twitter", "Tw2", 40);
        Intent photo = new Intent(app, PicTwitterPreviewer.class);
        photo.setDataAndType(Uri.parse("https://twitter.com/" + author.screenName + "/status/" + tweet.id + "/photo/1"), "text/html");
        Activity viewer = start(photo);
        shown(viewer);
        // The next button moves to the second photo, which is fetched with ":large" appended.
        viewer.findViewById(R.id.ButtonNext).performClick();
        shown(viewer);
        assertTrue(hosts.requests().contains("pbs.twimg.com/media/Tw2.png:large"));

        showsImage("twitpic", "tp12", "http://twitpic.com/tp12", "twitpic.com/show/iphone/tp12");
        // Both twitpic link forms are fetched through show/iphone.
        showsImage("twitpic", "tp13", "http://twitpic.com/show/thumb/tp13", "twitpic.com/show/iphone/tp13");
        showsImage("instagram", "Ig1", "http://instagram.com/p/Ig1/", "scontent.cdninstagram.com/Ig1.jpg");
    }

    @Test
    public void aVideoLinkGoesToAPlayerOrPlaysInTheViewer() {
        hosts.putVideo("vine", "Vn1");
        Activity vine = open("http://vine.co/v/Vn1");
        Tries.waitFor(vine::isFinishing);
        Intent player = nextStarted(vine);
        assertEquals("https://v.cdn.vine.co/r/videos/Vn1.mp4", player.getDataString());
        assertEquals("video/*", player.getType());

        // With the experimental video preference on, the embed link plays in the viewer's
        // VideoView instead.
        Tries.prefs().edit().putBoolean("experimentals.preview.video", true).commit();
        Activity inline = open("http://vine.co/v/Vn1/embed/simple");
        android.widget.VideoView video = inline.findViewById(R.id.VideoPreview);
        // The VideoView's URI is set after loading, so the wait ends once the URI appears.
        Tries.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals("https://v.cdn.vine.co/r/videos/Vn1.mp4", shadowOf(video).getVideoURIString());

        Activity yfrog = open("http://yfrog.com/abcz");
        player = nextStarted(yfrog);
        // A yfrog link with no image on the stub hosts is treated as video: the ":iphone" URL goes
        // to a player as video/mp4.
        assertEquals("http://yfrog.com/abcz:iphone", player.getDataString());
        assertEquals("video/mp4", player.getType());
    }

    @Test
    public void aPictureOnTheDeviceAndAProfileImageShowInTheDefaultViewer() throws Exception {
        java.io.File picture = new java.io.File(app.getCacheDir(), "attached.png");
        // Writes a real 30 by 20 PNG so the default viewer can decode a file URI.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", picture);
        Intent attached = new Intent(app, DefaultImageViewer.class);
        attached.setDataAndType(Uri.fromFile(picture), "image/png");
        shown(start(attached));

        stubs.api.Store.User user = Tries.newUser("face");
        UserTimeline profile = UserTimelineTest.open(user.screenName);
        profile.findViewById(R.id.UserIcon).performClick();
        Intent icon = nextStarted(profile);
        assertEquals(DefaultImageViewer.class.getName(), icon.getComponent().getClassName());
        // The icon opens at the profile image URL with "_normal" removed.
        assertEquals(user.profileImageUrl().replace("_normal", ""), icon.getDataString());
        shown(start(icon));
    }

    @Test
    public void aShortLinkIsExpandedForTheOpenButton() {
        hosts.putImage("moby", "9001", 40);
        // The cast gives access to the viewer's uri field, which changes after the image shows.
        BaseImagePreviewActivity viewer = (BaseImagePreviewActivity) open("http://moby.to/9001");
        shown(viewer);
        // The moby.to short link is fetched directly with ":medium" for the image.
        assertTrue(hosts.requests().contains("moby.to/9001:medium"));
        String page = "http://www.mobypicture.com/user/mobyuser/view/9001";
        // The short link is expanded separately, and uri is replaced by the full page URL only
        // when that finishes, hence the wait.
        Tries.waitFor(() -> viewer.uri.toString().equals(page));
        viewer.findViewById(R.id.ButtonOpen).performClick();
        assertEquals(page, nextStarted(viewer).getDataString());
    }
}
