/*
 * Shows a spinning progress image while a SavedSearchesCreateTask posts the text from the
 * launching intent, then closes itself once the task calls back. A null result shows a failure
 * toast before finishing.
 */
package jp.r246.twicca.savedsearches;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 * Saves the query from EXTRA_TEXT whole and finishes with RESULT_OK unless the task
 * returns null.
 */
public class SavedSearchesCreateDialog extends BaseActivity implements SavedSearchesCreateCallback
{
	private SavedSearchesCreateTask task;
	
	/*
	 * from SavedSearchesCreateCallback
	 */
	
	@Override
	public final void onCreateResult(ArrayList t)
	{
		if (t == null)
		{
			Toast.makeText(this, getString(R.string.FAILED_TO_SAVE_CURRENT_SEARCH_QUERY), Toast.LENGTH_SHORT).show();
			// No result is set here, so the caller sees the default RESULT_CANCELED.
			finish();
		}
		else
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
	/*
	 * from Activity
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_saved_searches_create);
		
		// ロード中アイコンを回転させる
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView progress = (ImageView)findViewById(R.id.ImageProcess);
		progress.setAnimation(anim);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		String queryList = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		
		// onStart runs again whenever the activity returns to the front; because the task field
		// stays set, the query is posted only once per activity instance.
		if (this.task == null)
		{
			// 非同期タスクに依頼
			this.task = new SavedSearchesCreateTask(this, OAuthSigner.create());
			this.task.execute(new String[] {queryList});
		}
	}
}
