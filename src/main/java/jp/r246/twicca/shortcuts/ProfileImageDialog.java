package jp.r246.twicca.shortcuts;

import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.users.UserLookupListener;
import jp.r246.twicca.users.UserLookupTask;

/**
 * Progress dialog that fetches a user's profile image for a launcher shortcut icon. Takes
 * "jp.r246.twicca.USER_SCREEN_NAME", looks the user up and downloads the image; returns RESULT_OK
 * with the downloaded file in "path" (the caller deletes it), or RESULT_CANCELED on any failure.
 */
public class ProfileImageDialog extends BaseActivity implements UserLookupListener {

    private UserLookupTask lookupTask;
    private ProfileImageDownloadTask downloadTask;

    /**
     * Where the downloaded images are written until the caller has built its icon.
     */
    public static File getTempDirectory() {
        return TwiccaApplication.getCacheDirectory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView icon = (ImageView) findViewById(R.id.ProgressImage);
        icon.setAnimation(animation);
        ((TextView) findViewById(R.id.ProgressText)).setText(R.string.LOADING_);

        String screenName = getIntent().getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
        // Without a screen name the dialog closes with no result set, which the caller sees as
        // RESULT_CANCELED.
        if (screenName == null) {
            finish();
            return;
        }
        lookupTask = new UserLookupTask(this, OAuthSigner.create());
        lookupTask.execute(screenName);
    }

    @Override
    public void onUsersLoaded(int result, Tweet user) {
        // Dropped here so that onDestroy does not cancel a task that has already finished.
        lookupTask = null;
        // A non-200 code, a missing user or a missing avatar URL all end the dialog.
        if (result != 200 || user == null || user.thumbnailUrl == null) {
            showError(result);
            finish();
            return;
        }
        // The "_bigger" form is the largest fixed size of the avatar; the launcher scales it.
        String url = user.thumbnailUrl.replace("_mini.", "_bigger.").replace("_normal.", "_bigger.");
        downloadTask = new ProfileImageDownloadTask(this);
        downloadTask.execute(url);
    }

    @Override
    protected void onDestroy() {
        // A task still running when the dialog goes away must not report to it.
        if (lookupTask != null) {
            lookupTask.cancel(true);
        }
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }
}
