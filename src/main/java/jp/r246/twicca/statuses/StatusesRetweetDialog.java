/*
 * Shows a spinning progress dialog while RetweetDialogTask retweets the statuses passed in the
 * intent extra. The task finishes this activity and sets its result.
 */
package jp.r246.twicca.statuses;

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
 * リツイートを実行するActivity。
 * Retweetすることで結果を返す。
 * 
 */
public class StatusesRetweetDialog extends BaseActivity {
	private RetweetDialogTask retweetTask;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_retweet);
		
		Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView icon = (ImageView)findViewById(R.id.ImageProcess);
		icon.setAnimation(rotateAnim);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onStart() {
		super.onStart();
		
		// The extra carries the same key that the task uses for its result.
		ArrayList<Tweet> retweets = (ArrayList<Tweet>)getIntent().getSerializableExtra("jp.r246.twicca.STATUSES");
		
		// onStart runs again after each restart, so the null check keeps the retweet from being
		// sent more than once.
		if (retweetTask == null) {
			retweetTask = new RetweetDialogTask(this, OAuthSigner.create());
			retweetTask.execute(new ArrayList[]{retweets});
		}
	}
}
