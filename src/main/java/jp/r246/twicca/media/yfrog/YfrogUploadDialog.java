/*
 * Shows a title-less progress dialog while one media item is uploaded, then closes itself. The
 * item is given as the launching intent's data URI. onCreate reads that URI and its MIME type into
 * the two fields, chooses video or photo wording, and starts an UploadTask that reports to this
 * activity. onUploadFinished then uses the same MIME type to word a failure toast, or hands the
 * result back to the caller as a URI.
 */
package jp.r246.twicca.media.yfrog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;
import jp.r246.twicca.media.MediaUploadListener;
import jp.r246.twicca.oauth.OAuthSigner;

public class YfrogUploadDialog extends TwiccaAuthenticatedActivity
        implements MediaUploadListener {
    /**
     * Data URI taken from the launching intent; when it is null, onCreate finishes at once.
     */
    private Uri mediaUri;
    /**
     * Resolved from mediaUri and possibly null; both checks then take the photo branch, because
     * "video/mp4".equals(null) is false.
     */
    private String mimeType;

    @Override
    public final void onUploadFinished(String result) {
        // A null result counts as failure: the activity finishes without setResult, so the caller
        // gets RESULT_CANCELED and no data.
        if (result == null) {
            if ("video/mp4".equals(mimeType)) {
                Toast.makeText(this, getString(R.string.FAILED_TO_UPLOAD_VIDEO),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.FAILED_TO_UPLOAD_PHOTO),
                        Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            // On success the returned string is parsed into the result intent's data, which the
            // caller reads with getData().
            Intent result_data = new Intent();
            result_data.setData(Uri.parse(result));
            setResult(RESULT_OK, result_data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_upload);

        mediaUri = getIntent().getData();

        // With no URI there is nothing to upload, so no task starts and the caller gets no result.
        if (mediaUri == null) {
            finish();
        } else {
            mimeType = getContentResolver().getType(mediaUri);
            Animation circle_anim = AnimationUtils.loadAnimation(this,
                    R.anim.rotate_progress);
            ImageView img = (ImageView) findViewById(R.id.ImageProcess);
            img.setAnimation(circle_anim);
            TextView tv = (TextView) findViewById(R.id.TextProgressMessage);
            if ("video/mp4".equals(mimeType)) {
                tv.setText(R.string.UPLOADING_VIDEO_);
            } else {
                tv.setText(R.string.UPLOADING_PHOTO_);
            }
            // The returned context is discarded, so this call has no effect on the upload.
            // The upload runs asynchronously and reports back through onUploadFinished on this
            // activity.
            new UploadTask(this, mediaUri, OAuthSigner.create()).execute();
        }
    }
}
