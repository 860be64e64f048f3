/*
 * Shows a spinning progress image while a ReportSpamTask reports the users of the statuses in the
 * "jp.r246.twicca.STATUSES" extra. The task sets this activity's result and finishes it, so the
 * dialog itself only starts the work.
 */
package jp.r246.twicca.spamreport;

import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

/**
 * スパム報告用Dialog
 */
public class ReportSpamDialog extends BaseActivity {
    private ReportSpamTask reportTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_report_for_spam);

        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
        ImageView imageProgress = (ImageView) findViewById(R.id.ImageProcess);
        imageProgress.setAnimation(rotateAnim);

        ArrayList<Tweet> target =
                (ArrayList<Tweet>) getIntent()
                        .getSerializableExtra("jp.r246.twicca.STATUSES");

        // The null check keeps one instance from starting the task twice. A recreated activity has
        // a fresh field and so starts a new task.
        if (reportTask == null) {
            reportTask = new ReportSpamTask(this, OAuthSigner.create());
            reportTask.execute(target);
        }
    }

}
