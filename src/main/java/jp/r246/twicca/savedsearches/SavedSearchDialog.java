/*
 * Shows the user's saved searches as radio buttons and returns the one tapped to the caller. On
 * first use onStart starts a SavedSearchesLoadTask, and onSearchesLoaded copies the fetched list
 * into the shared SavedSearchCache, draws it and marks the cache loaded; once loaded, onCreate
 * draws straight from the cache and no request is sent. A tap finishes with RESULT_OK, an empty
 * list cancels, and a failed load shows an error and finishes.
 */
package jp.r246.twicca.savedsearches;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

public class SavedSearchDialog extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, SavedSearchLoadCallback
{
	private SavedSearchesLoadTask loadTask;
	private LinearLayout container;
	private SavedSearchCache cache;
	
	/*
	 * from OnClickListener
	 */
	
	@Override
	public void onClick(View view)
	{
		Intent data = new Intent();
		
		// The tag set in showSearches is the SavedSearch itself, so the caller receives the whole
		// object under jp.r246.twicca.SAVED_SEARCH, not just its name.
		data.putExtra("jp.r246.twicca.SAVED_SEARCH", (SavedSearch)view.getTag());
		
		setResult(RESULT_OK, data);
		finish();
	}
	
	
	/*
	 * from OnLongClickListener
	 */
	
	@Override
	public boolean onLongClick(View view)
	{
		// Returning false leaves long presses unconsumed.
		return false;
	}
	
	
	/*
	 * from SavedSearchLoadCallback
	 */
	
	@Override
	public final void onSearchesLoaded(int statusCode, ArrayList searches)
	{
		this.loadTask = null;
		
		if (statusCode == HttpURLConnection.HTTP_OK)
		{
			// The cache is refilled from the response rather than appended to, so a repeated load
			// does not duplicate entries.
			this.cache.clear();
			
			int size = searches.size();
			for (int i = 0; i < size; i++)
			{
				this.cache.addSearch((SavedSearch)searches.get(i));
			}
			
			showSearches(searches);
			
			// Set after showSearches, which may already have finished the activity on an empty
			// list; the cache still counts as loaded, so later opens skip the request.
			this.cache.loaded = true;
		}
		else
		{
			// Any status other than 200, including the task's 999 after an exception, reaches
			// showError and closes the dialog.
			showError(statusCode);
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
		setContentView(R.layout.dialog_saved_search);
		
		this.container = (LinearLayout)findViewById(R.id.SavedSearchContainer);
		this.cache = SavedSearchCache.getInstance();
		
		// ロード中アイコンを回転させる
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView progress = (ImageView)findViewById(R.id.SavedSearchProgressImage);
		progress.startAnimation(anim);
		
		// 取得済みならキャッシュを表示
		if (this.cache.loaded)
		{
			// With the cache already filled, the list appears at once and onStart sends no
			// request.
			showSearches(this.cache.searches);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Checked on every start, so a cache whose loaded flag was reset triggers a fresh fetch
		// when the dialog returns to the front.
		if (!this.cache.loaded)
		{
			// 非同期タスクに取得を依頼
			this.cache.clear();
			this.loadTask = new SavedSearchesLoadTask(this, OAuthSigner.create());
			this.loadTask.execute(new String[] {});
		}
	}
	
	private void showSearches(ArrayList searches)
	{
		int size = searches.size();
		if (size > 0)
		{
			RadioButton item;
			// One LayoutParams instance is reused for every button: full width, height fitting its
			// content.
			LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			for (int i = 0; i < size; i++)
			{
				item = new RadioButton(this);
				
				item.setBackgroundResource(R.drawable.bg_radio);
				item.setText(((SavedSearch)searches.get(i)).name);
				item.setButtonDrawable(R.drawable.button_icon_search);
				item.setVisibility(View.VISIBLE);
				item.setTag(searches.get(i));
				item.setLines(1);
				item.setOnClickListener(this);
				
				this.container.addView(item, layout);
			}
			
			// The loading indicator is hidden only once at least one button has been added.
			findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
			this.container.setVisibility(View.VISIBLE);
		}
		else
		{
			// With zero searches nothing is drawn; the user is told and the dialog finishes with
			// RESULT_CANCELED.
			Toast.makeText(this, getString(R.string.SAVED_SEARCH_NOT_FOUND), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
