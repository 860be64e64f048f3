/*
 * Shows a dialog with a spinning progress image while a DirectMessageDestroyTask deletes the
 * messages passed in the launching intent; that task sets the result and finishes this activity.
 */
package jp.r246.twicca.directmessages;

import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

public class DirectMessageDestroyDialog extends BaseActivity {

    private DirectMessageDestroyTask destroyTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_direct_message_destroy);

        Animation pAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView iv = (ImageView) findViewById(R.id.DirectMessageDestroyImageProcess);
        iv.setAnimation(pAnim);
    }

    @Override
    public void onStart() {
        super.onStart();

        ArrayList statuses = (ArrayList) getIntent().getSerializableExtra("jp.r246.twicca.STATUSES");

        // The null check keeps a repeated onStart, such as after returning from the background,
        // from starting a second deletion task.
        if (destroyTask == null) {
            destroyTask = new DirectMessageDestroyTask(this, OAuthSigner.create());
            destroyTask.execute(statuses);
        }
    }

}
