/*
 * Activity that checks a media URI sent by an activity of the jp.r246.twicca package and uploads
 * it with TwippleUploadTask while a spinning progress view is shown. Before uploading, it rejects
 * a missing URI, an unknown MIME type, images over 10 MiB and videos over 50 MiB, measured by the
 * MediaStore SIZE column. onUploadFinished either returns the extracted media URL as RESULT_OK
 * data or shows a failure toast, and it finishes the activity in both cases.
 */
package jp.r246.twicca.media.twipple;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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

public class TwippleUploadDialog extends BaseActivity implements MediaUploadListener {
    private Uri mediaUri;
    private String mimeType;

    @Override
    public final void onUploadFinished(String result) {
        // Null covers any failure in the task, including a reply with no mediaurl element.
        if (result == null) {
            // Only video/mp4 selects the video failure text, while onCreate treats any video/ type
            // as a video.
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
            intent.setData(Uri.parse(result));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upload);

        // Only a caller from the jp.r246.twicca package that started this activity for a result
        // may go on; getCallingActivity is null otherwise.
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
        mimeType = getContentResolver().getType(mediaUri);
        // A null type ends the activity here, so the startsWith calls below never receive null.
        if (mimeType == null) {
            finish();
            return;
        }
        // A null cursor or an empty result stops only image and video types; other types skip the
        // size check entirely.
        Cursor cursor = managedQuery(mediaUri, null, null, null, null);
        if (mimeType.startsWith("image/")) {
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            // The image limit is 10 * 1024 * 1024 = 10,485,760 bytes, read from the SIZE column as
            // an int.
            if (cursor.getInt(columnIndex) > 10 * 1024 * 1024) {
                Toast.makeText(this, R.string.THIS_IMAGE_IS_TOO_BIG, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else if (mimeType.startsWith("video/")) {
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return;
            }
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            // The video limit is 50 * 1024 * 1024 = 52,428,800 bytes.
            if (cursor.getInt(columnIndex) > 50 * 1024 * 1024) {
                Toast.makeText(this, R.string.THIS_VIDEO_IS_TOO_BIG, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ((ImageView) findViewById(R.id.ImageProcess)).setAnimation(anim);
        TextView progressMessage = (TextView) findViewById(R.id.TextProgressMessage);
        // Any type not starting with video/, including non-image types, gets the photo text.
        if (mimeType.startsWith("video/")) {
            progressMessage.setText(R.string.UPLOADING_VIDEO_);
        } else {
            progressMessage.setText(R.string.UPLOADING_PHOTO_);
        }

        OAuthSigner oAuthSigner = OAuthSigner.create();

        new TwippleUploadTask(this, mediaUri, oAuthSigner).execute();
    }
}
