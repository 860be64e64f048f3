/*
 * Shows a rotating progress image while a BlocksTask sends one block request per user in the
 * STATUSES extra to the block-create endpoint; the task, not this activity, sets RESULT_OK or
 * RESULT_CANCELED and finishes it.
 */
package jp.r246.twicca.blocks;

import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

/**
 * ブロック用Dialog: blocks the users passed as STATUSES and returns RESULT_OK when all were
 * blocked.
 */
public class BlocksCreateDialog extends BaseActivity {
    private BlocksTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_friendships_create);

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView imageProcess = (ImageView) findViewById(R.id.ImageProcess);
        imageProcess.setAnimation(anim);

        // Unchecked cast: the extra must hold an ArrayList of Tweet whose userId fields name the
        // users to block.
        ArrayList<Tweet> users = (ArrayList<Tweet>) getIntent().getSerializableExtra("jp.r246.twicca.STATUSES");
        // The field is set only here, so onCreate starts at most one task for each activity
        // instance.
        if (task == null) {
            task = new BlocksTask(this, OAuthSigner.create(), TwitterEndpoints.blockCreateUrl());
            task.execute(users);
        }
    }
}
