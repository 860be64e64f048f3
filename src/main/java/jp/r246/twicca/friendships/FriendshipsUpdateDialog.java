/*
 * Changes whether a user's retweets are wanted through FriendshipsUpdateTask, naming the user by
 * USER_ID or USER_SCREEN_NAME, while a spinner shows. onStart creates and runs the task, and
 * onStop cancels it. onRelationshipResult then returns the resulting Friendship to the caller or
 * shows a toast.
 */
package jp.r246.twicca.friendships;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

public class FriendshipsUpdateDialog extends BaseActivity implements RelationshipCallback {

    private FriendshipsUpdateTask task;

    @Override
    public final void onRelationshipResult(int status, Friendship result) {
        task = null;
        // 200 or 201 is success. The task also reports 200 with a null Friendship when no
        // want_retweet extra was given. It reports 999 on exceptions, which lands in the toast
        // branch.
        if (status == 200 || status == 201) {
            Intent intent = new Intent();
            if (result != null)
                intent.putExtra("jp.r246.twicca.FRIENDSHIP", result);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            Toast.makeText(this, 
                    R.string.FAILED_TO_CHANGE_RETWEET_SETTING_, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_friendships_update);
        Intent intent = getIntent();
        // At least one of the two user extras is needed; without both the activity closes before
        // any task is made.
        if (!intent.hasExtra("jp.r246.twicca.USER_ID") &&
            !intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            finish();
        }
        else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
            ImageView imageProcess = (ImageView) this.findViewById(R.id.ImageProcess);
            imageProcess.setAnimation(anim);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (task != null) {
            // A cancelled task skips its callback, so task is cleared here and onStart starts a
            // new one.
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (task == null) {
            Intent intent = getIntent();
            // Stays null when the extra is absent, which the task treats as no change.
            Boolean wantRetweets = null;
            if (intent.hasExtra("want_retweet")) {
                wantRetweets = intent.getBooleanExtra("want_retweet", false);
            }
            // USER_ID wins when both extras are present; hasExtra is checked first, so the -1
            // default is not used.
            if (intent.hasExtra("jp.r246.twicca.USER_ID")) {
                task = new FriendshipsUpdateTask(this, 
                        OAuthSigner.create(), 
                        Long.valueOf(intent.getLongExtra("jp.r246.twicca.USER_ID", -1)), 
                        wantRetweets);
            }
            else if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
                task = new FriendshipsUpdateTask(this, 
                        OAuthSigner.create(), 
                        intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME"), 
                        wantRetweets);
            }
            task.execute();
        }
    }
}
