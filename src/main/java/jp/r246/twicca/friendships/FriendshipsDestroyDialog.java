/*
 * Shows a spinning progress dialog while FriendshipsDestroyTask unfollows each user in the
 * STATUSES extra; the task sets this activity's result and finishes it.
 */
package jp.r246.twicca.friendships;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

public class FriendshipsDestroyDialog extends BaseActivity {

    private FriendshipsDestroyTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_friendships_destroy);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView imageProcess = (ImageView) this.findViewById(R.id.ImageProcess);
        imageProcess.setAnimation(anim);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        ArrayList users = (ArrayList) intent.getSerializableExtra("jp.r246.twicca.STATUSES");
        // onStart runs again each time the activity comes back to the foreground; the null check
        // keeps the unfollow requests from being sent twice.
        if (task == null) {
            task = new FriendshipsDestroyTask(this, OAuthSigner.create());
            task.execute(new ArrayList[]{users});
        }
    }
}
