/*
 * Abstract activity that downloads an image named by a subclass and shows it in a pinch-zoom view
 * with rotate and open buttons. onCreate reads the intent's data URI, binds the layout, starts the
 * spinner and records the longer screen side. startLoading then runs UrlImageLoadTask bounded by
 * that size, so it must come after onCreate. The task reports back through onImageLoaded, which
 * shows the resized bitmap, hands videos to another app, or falls back to opening the original_url
 * extra or the data URI externally. The downloaded files are kept in fields and deleted when the
 * activity finishes.
 */
package jp.r246.twicca.preview.image;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.base.view.PinchZoomImageView;

public abstract class BaseImagePreviewActivity extends BaseActivity implements View.OnClickListener, ImageLoadListener {
    /**
     * Text form of the intent's data URI, returned by getPreviewUri; stays null when the intent
     * has no data.
     */
    private String uriString;
    /**
     * Intent data URI; the target for external opening when no original_url extra is present.
     */
    Uri uri;
    /**
     * Set by startLoading and cleared at the start of onImageLoaded, so it is non-null only while
     * a download is outstanding.
     */
    protected UrlImageLoadTask loadTask;

    protected LinearLayout progressContainer;
    protected LinearLayout imageContainer;
    protected LinearLayout buttonContainer;
    protected ImageView progressImage;
    protected PinchZoomImageView imageView;
    protected ImageButton buttonLeft;
    protected ImageButton buttonRight;
    protected ImageButton buttonOpen;

    /**
     * Longer side of the default display in pixels, set in onCreate and passed to the loader as
     * the resize bound; it is 0 until onCreate runs.
     */
    int maxDimension;

    private Animation progressAnimation;
    private Animation fadeInAnimation;

    /**
     * Downloaded and resized files reported by the loader; both live under fixed names in the
     * cache directory and are deleted in onPause when the activity finishes.
     */
    private File cacheFile;
    private File resizedFile;

    @Override
    protected final String getPreviewUri() {
        return uriString;
    }


    /**
     * Hands the URI to an activity that handles ACTION_VIEW; the preview finishes whether or not a
     * handler was found, after a toast in the not-found case.
     */
    private void openExternal(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            startExternalActivity(intent);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(BaseImagePreviewActivity.this, R.string.ACTIVITY_NOT_FOUND, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Opens the original URL if the intent carries one, otherwise the intent's data URI.
     */
    private void onFailed() {
        final Intent intent = getIntent();
        if (intent.hasExtra("original_url")) {
            final String url = intent.getStringExtra("original_url");
            openExternal(Uri.parse(url));
        } else {
            openExternal(uri);
        }
    }

    /**
     * Tells the user the URL can't be previewed and opens it externally.
     */
    protected final void showUnavailableAndOpenSource() {
        Toast.makeText(BaseImagePreviewActivity.this,
                getString(R.string.CAN_NOT_PREVIEW_THIS_URL),
                Toast.LENGTH_SHORT).show();
        onFailed();
    }

    /**
     * Implementation of {@link ImageLoadListener}.
     */
    @Override
    public final void onImageLoaded(final int statusCode, final String contentType,
            final File originalFile, final File resizedImage) {
        // The task is done, so drop the reference and stop the spinner before branching on the
        // status code.
        loadTask = null;
        progressContainer.setVisibility(View.GONE);
        progressImage.clearAnimation();

        // 200, 201 and 304 count as success; 700 is the loader's marker for a video response; 999
        // and any other code, such as a server 404, fall to the failure toast.
        switch (statusCode) {
        case 200:
        case 201:
        case 304:
            if (contentType != null) {
                if (contentType.startsWith("image/")) {
                    try {
                        cacheFile = originalFile;
                        resizedFile = resizedImage;
                        // The view shows the resized copy, not the original download. A null
                        // resized file makes this line throw, and the catch below turns that into
                        // the unavailable path.
                        final Bitmap image = BitmapFactory.decodeFile(
                                this.resizedFile.getAbsolutePath());
                        System.gc();
                        imageView.setImageBitmap(image);
                        imageContainer.setVisibility(View.VISIBLE);
                        // The button bar fades in only once an image is on screen.
                        buttonContainer.startAnimation(fadeInAnimation);
                        buttonContainer.setVisibility(View.VISIBLE);
                    } catch (final Exception e) {
                        Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
                        onFailed();
                        finish();
                        break;
                    }
                } else {
                    // A successful response with a non-image type is handed to an external viewer
                    // instead of being shown.
                    Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
                    onFailed();
                    finish();
                    break;
                }
            } else {
                Toast.makeText(this, getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
                onFailed();
                finish();
                break;
            }
            break;

        // The loader returns 700 without saving anything, so the image URL itself is handed to a
        // player with the reported video type.
        case 700: // Video
            final Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(getImageUrl()), contentType);
            try {
                startActivity(i);
            } catch (final ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT).show();
            }
            finish();
            break;

        default:
        case 999:
            Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_CONTENT), Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
    }


    /**
     * Tells the user the URL can't be previewed and opens {@code url},
     * or the original URL when {@code url} is null.
     * @param url
     */
    protected final void showUnavailableAndOpenUrl(final String url) {
        Toast.makeText(BaseImagePreviewActivity.this,
                getString(R.string.CAN_NOT_PREVIEW_THIS_URL),
                Toast.LENGTH_SHORT).show();
        if (url == null) {
            onFailed();
        } else {
            openExternal(Uri.parse(url));
        }
    }


    /**
     * Returns the URL of the image to load.
     *
     * @return
     */
    public abstract String getImageUrl();

    /**
     * Gets the Open button icon resource ID.
     *
     * <p>Default is <code>{@link R.drawable#button_browser}</code>.</p>
     */
    protected int getOpenIconResId() {
        return R.drawable.button_browser;
    }


    @Override
    public void onClick(final View view) {
        // Rotation errors are ignored, so a failed rotate leaves the current image as it was.
        switch (view.getId()) {
        case R.id.ButtonLeft:
            try {
                imageView.rotateLeft();
            } catch (final Exception e) {
            }
            break;

        case R.id.ButtonRight:
            try {
                imageView.rotateRight();
            } catch (final Exception e) {
            }
            break;

        // The open button takes the same path as a failed load: original_url extra first, then the
        // data URI.
        case R.id.ButtonOpen:
            onFailed();
            break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The data URI is read before super.onCreate so that uriString is already set if
        // getPreviewUri is consulted during it.
        uri = getIntent().getData();
        if (uri != null) {
            uriString = uri.toString();
        }

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_preview);

        // Without a data URI there is nothing to preview; the activity finishes and none of the
        // views or animations are set up.
        if (uri == null) {
            finish();
        } else {
            progressAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
            fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_menu_fadein);

            progressContainer = (LinearLayout) findViewById(R.id.ProgressContainer);
            imageContainer = (LinearLayout) findViewById(R.id.ImageContainer);
            buttonContainer = (LinearLayout) findViewById(R.id.ButtonContainer);

            buttonLeft = (ImageButton) findViewById(R.id.ButtonLeft);
            buttonLeft.setOnClickListener(this);
            buttonRight = (ImageButton) findViewById(R.id.ButtonRight);
            buttonRight.setOnClickListener(this);
            buttonOpen = (ImageButton) findViewById(R.id.ButtonOpen);
            buttonOpen.setImageResource(getOpenIconResId());
            buttonOpen.setOnClickListener(this);

            progressImage = (ImageView) findViewById(R.id.ProgressImage);
            progressImage.clearAnimation();
            progressImage.startAnimation(progressAnimation);

            imageView = (PinchZoomImageView) findViewById(R.id.ImagePreview);

            final Display display = getWindowManager().getDefaultDisplay();
            final int w = display.getWidth();
            final int h = display.getHeight();

            // Example: a 480 by 800 display gives maxDimension 800 in either orientation.
            if (w > h) {
                maxDimension = w;
            } else {
                maxDimension = h;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Files are removed only when the activity is finishing, so a pause that keeps the
        // activity alive keeps the loaded image files.
        if (isFinishing()) {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
            if (resizedFile != null && resizedFile.exists()) {
                resizedFile.delete();
            }
        }
    }

    /**
     * Starts downloading the image into the cache directory.
     */
    protected final void startLoading() {
        // This method starts no task when the subclass gives no URL or the cache directory is
        // unavailable.
        final String url = getImageUrl();
        if (url != null) {
            final File cacheDir = TwiccaApplication.getCacheDirectory();
            if (cacheDir != null) {
                loadTask = new UrlImageLoadTask(this, cacheDir, maxDimension);
                // The second argument is the default type the loader substitutes when the server
                // reports a type that is neither image nor video.
                loadTask.execute(url, "image/");
            }
        }
    }
}
