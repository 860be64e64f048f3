/*
 * Activity that accepts a media URI with optional status text, reply id and coordinates from an
 * activity of the jp.r246.twicca package, shows a spinning progress view and runs a PicUploadTask.
 * When the task ends, onUploadFinished either shows a photo or video failure toast, or returns
 * RESULT_OK with the response as data plus a status-updated flag, and it finishes the activity in
 * both cases. The MIME type read in onCreate is kept in a field so that the failure toast can name
 * video or photo.
 */
package jp.r246.twicca.media.pic;

import android.content.ComponentName;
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
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.media.MediaUploadListener;

public class PicUploadDialog extends BaseActivity implements MediaUploadListener {
    private PicUploadTask uploadTask;

    private Uri mediaUri;
    private String mimeType;

    @Override
    public final void onUploadFinished(String result) {
        // Null arrives for unreadable media, an unknown extension, any exception, a reply other
        // than 200 or 201, or a body that fails to parse as a tweet.
        if (result == null) {
            // Only the exact type video/mp4 gets the video message; any other type, including
            // null, is reported as a photo.
            if ("video/mp4".equals(mimeType)) {
                Toast.makeText(this, getString(R.string.FAILED_TO_UPLOAD_VIDEO),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.FAILED_TO_UPLOAD_PHOTO),
                        Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            Intent intent = new Intent();
            // The caller receives the response text as the intent's data URI, together with the
            // STATUS_UPDATED flag.
            intent.setData(Uri.parse(result));
            intent.putExtra("jp.r246.twicca.STATUS_UPDATED", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upload);

        // getCallingActivity is null unless the activity was started for a result, so a plain
        // start and a caller from another package both end the activity without uploading.
        ComponentName callingActivity = getCallingActivity();
        if (callingActivity == null) {
            finish();
            return;
        } else if (!"jp.r246.twicca".equals(callingActivity.getPackageName())) {
            finish();
            return;
        }

        Intent intent = getIntent();
        mediaUri = intent.getData();
        if (mediaUri == null) {
            finish();
            return;
        }

        String status = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The reply id is null when the extra is absent, and the coordinates are passed only when
        // both extras exist; the task writes each optional part only for non-null values.
        String replyToStatusId =
                intent.hasExtra("in_reply_to_status_id") ?
                        intent.getStringExtra("in_reply_to_status_id")  :
                            null;
        String latitude = null;
        String longitude = null;
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");
        }

        mimeType = getContentResolver().getType(mediaUri);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ((ImageView) findViewById(R.id.ImageProcess)).setAnimation(anim);
        TextView progressMessage = (TextView) findViewById(R.id.TextProgressMessage);
        if ("video/mp4".equals(mimeType)) {
            progressMessage.setText(R.string.UPLOADING_VIDEO_);
        } else {
            progressMessage.setText(R.string.UPLOADING_PHOTO_);
        }

        // The task starts at once, and AsyncTask delivers its result on the main thread through
        // onUploadFinished.
        uploadTask = new PicUploadTask(this, OAuthSigner.create(),
                mediaUri, status, replyToStatusId, latitude, longitude);
        uploadTask.execute();
    }
}
