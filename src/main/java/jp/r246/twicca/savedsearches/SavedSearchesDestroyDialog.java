/*
 * Shows a spinning progress image while a SavedSearchesDestroyTask deletes the saved searches
 * listed in the launching intent's jp.r246.twicca.SAVED_SEARCH extra. It finishes with RESULT_OK
 * on success, or with a failure toast when the task returns null.
 */
package jp.r246.twicca.savedsearches;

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

public class SavedSearchesDestroyDialog extends BaseActivity implements SavedSearchesDestroyCallback
{
	private SavedSearchesDestroyTask task;

	/*
	 * from SavedSearchesDestroyCallback
	 */
	
	@Override
	public final void onDestroyResult(ArrayList t)
	{
		if (t == null)
		{
			Toast.makeText(this, getString(R.string.FAILED_TO_REMOVE_SAVED_SEARCH), Toast.LENGTH_SHORT).show();
			// No result is set, so the caller sees the default RESULT_CANCELED.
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
		setContentView(R.layout.dialog_saved_searches_destroy);

		// ロード中アイコンを回転させる
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView progress = (ImageView)findViewById(R.id.ImageProcess);
		progress.setAnimation(anim);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The extra is expected to be an ArrayList of SavedSearch, since the task casts each
		// element to read its id.
		ArrayList selection = (ArrayList)getIntent().getSerializableExtra("jp.r246.twicca.SAVED_SEARCH");
		
		// The task field keeps a restarted activity from sending the deletions a second time.
		if (this.task == null)
		{
			// 非同期タスクに依頼
			this.task = new SavedSearchesDestroyTask(this, OAuthSigner.create());
			this.task.execute(new ArrayList[] {selection});
		}
	}
}
