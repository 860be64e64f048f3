/*
 * Lists the locations that trend search supports as radio buttons and returns the tapped one to
 * the caller in the "jp.r246.twicca.LOCATION_AVAILABLE" extra. The list lives in a process-wide
 * AvailableLocationCache created on first use, and once it is marked loaded, later openings show
 * it without a request. Otherwise onStart runs a LocationsFetchTask, whose callback either fills
 * the cache and builds the list or shows a message and closes.
 */
package jp.r246.twicca.trends;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 *  検索可能地域一覧ダイアログ
 *  
 */
public class AvailableLocationDialog extends BaseActivity implements OnClickListener, OnLongClickListener, AvailableLocationListener {
	/** 検索可能地域キャッシュ */
	private AvailableLocationCache mCache;
	/** 検索可能地域読み込みタスク */
	private LocationsFetchTask mTask;
	/** 検索可能地域リスト表示コンテナ */
	private LinearLayout mList;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_saved_search);

		mList = (LinearLayout)findViewById(R.id.SavedSearchContainer);
		
		// The instance is static, so it outlives this activity and serves later openings.
		if (AvailableLocationCache.instance == null) {
			AvailableLocationCache.instance = new AvailableLocationCache();
		}
		mCache = AvailableLocationCache.instance;

		Animation anime = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView image = (ImageView)findViewById(R.id.SavedSearchProgressImage);
		image.startAnimation(anime);

		// The spinner runs until populateList hides the loading view.
		if (mCache.loaded) {
			populateList(mCache.locations);
		}
    }

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		// The tag is the Location2 that populateList set on the button.
		Location2 location = (Location2)v.getTag();
		i.putExtra("jp.r246.twicca.LOCATION_AVAILABLE", location);
		setResult(RESULT_OK, i);
		
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// This runs again on every start until a load succeeds.
		if (!mCache.loaded) {
			mCache.clear();
			
			mTask = new LocationsFetchTask(this, OAuthSigner.create());
			mTask.execute();
		}
	}

	@Override
	public final void onLocationsLoaded(int httpStatusCode, ArrayList<Location2> locations) {
		mTask = null;
		
		// Only 200 counts as success, and a status of 999 comes from a request that threw. The
		// cache gets a copy before populateList sorts the task's list in place, and loaded is set
		// even for an empty list.
		if (httpStatusCode == 200) {
			mCache.clear();
			for (int i = 0, j = locations.size(); i < j; i++) {
				mCache.locations.add(locations.get(i));
			}
			
			populateList(locations);
			mCache.loaded = true;
		} else {
			Toast.makeText(this, getString(R.string.FAILED_TO_LOAD_REGION_LIST), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 検索可能地域リストをビューに追加する
	 * @param locations 検索可能地域リスト
	 */
	private void populateList(ArrayList<Location2> locations) {
		final int size = locations.size();

		// This sorts the given list in place, and when called from onCreate that is the cached
		// list itself.
		Collections.sort(locations, new LocationComparator(this));
		
		if (size > 0) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RadioButton b;

			for (int i = 0; i < size; i++) {
				b = new RadioButton(this);
				b.setBackgroundResource(R.drawable.bg_radio);

				// For example, short "A" with full "B" gives "A, B"; an empty short name shows
				// only the full name, and equal names appear once.
				if (TextUtils.isEmpty(locations.get(i).shortName)) {
					b.setText(locations.get(i).fullName);
				} else if (locations.get(i).shortName.equals(locations.get(i).fullName)) {
					b.setText(locations.get(i).shortName);
				} else {
					b.setText(locations.get(i).shortName + ", " + locations.get(i).fullName);
				}
				b.setButtonDrawable(R.drawable.button_trends);
				b.setVisibility(View.VISIBLE);
				b.setTag(locations.get(i));
				b.setLines(1);
				b.setOnClickListener(this);

				mList.addView(b, param);
			}

			findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, getString(R.string.AVAILABLE_REGION_LIST_NOT_FOUND), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
