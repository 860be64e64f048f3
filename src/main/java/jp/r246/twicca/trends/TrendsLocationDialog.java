/*
 * Shows trends for the region stored in preferences as radio buttons and returns the chosen
 * trend's query as EXTRA_TEXT. It repeats the current-trends steps with the TYPE_LOCATION cache
 * and the id from the "trends.region.woeid" preference instead of a fixed one. A cache under
 * fifteen minutes old is shown in onCreate; otherwise onStart clears it and fetches with a
 * LegacyTrendsFetchTask, and on 200 it refills the cache, builds the list and stamps the time.
 */
package jp.r246.twicca.trends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 *  トレンドダイアログ
 *  
 */
public class TrendsLocationDialog extends BaseActivity implements OnClickListener, TrendsListener {
	/** トレンドキャッシュ */
	private TrendsCache mCache;
	/** トレンドキャッシュ読み込みタスク */
	private LegacyTrendsFetchTask mTask;
	/** トレンド表示コンテナ */
	private LinearLayout mList;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_trends_current);

		mList = (LinearLayout)findViewById(R.id.TrendsContainer);
		// The process-wide cache lets a reopened dialog show its trends without a request.
		mCache = TrendsCache.getInstance(TrendsCache.TYPE_LOCATION);

		Animation anime = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		ImageView image = (ImageView)findViewById(R.id.ProgressImage);
		image.startAnimation(anime);

		if (mCache.isFresh()) {
			populateList(mCache.trends);
		}
    }

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		// This returns the query of the Trend tagged on the tapped button, not its label.
		Trend trend = (Trend)v.getTag();
		i.putExtra(Intent.EXTRA_TEXT, trend.query);
		setResult(RESULT_OK, i);
		
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (!mCache.isFresh()) {
			// The id is read before the cache is cleared; when the preference was never set it is
			// null and is passed on as is.
			String woeid = prefs.getString("trends.region.woeid", null);
			mCache.clear();
			
			// API 1.1 takes the id as a signed parameter; API 1 puts it into the
			// URL.
			if (TwitterEndpoints.usesApi11()) {
				OAuthSigner request = OAuthSigner.create();
				request.addParameter("id", woeid);
				mTask = new LegacyTrendsFetchTask(this, request);
				mTask.execute(new String[]{TwitterEndpoints.placeTrendsUrl()});
			} else {
				mTask = new LegacyTrendsFetchTask(this, OAuthSigner.create());
				mTask.execute(new String[]{TwitterEndpoints.trendsUrl(woeid)});
			}
		}
	}

	@Override
	public final void onTrendsLoaded(int httpStatusCode, ArrayList<Trend> trends, long time) {
		mTask = null;
		
		// Non-200, including 999 when the request threw, shows an error and closes the dialog.
		if (httpStatusCode == 200) {
			mCache.clear();
			for (int i = 0, j = trends.size(); i < j; i++) {
				mCache.addTrend(trends.get(i));
			}
			
			populateList(trends);
			// The timestamp is set last, and isFresh stays true for fifteen minutes from this
			// fetch time.
			mCache.timestamp = time;
		} else {
			showError(httpStatusCode);
			finish();
		}
	}

	/**
	 * トレンドリストをビューに追加する
	 * @param trends トレンドリスト
	 */
	private void populateList(ArrayList<Trend> trends) {
		final int size = trends.size();
		
		if (size > 0) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RadioButton b;

			for (int i = 0; i < size; i++) {
				b = new RadioButton(this);
				b.setBackgroundResource(R.drawable.bg_radio);
				b.setText(trends.get(i).name);
				b.setButtonDrawable(R.drawable.button_trends);
				b.setVisibility(View.VISIBLE);
				b.setTag(trends.get(i));
				b.setLines(1);
				b.setOnClickListener(this);

				mList.addView(b, param);
			}

			findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, getString(R.string.SAVED_SEARCH_NOT_FOUND), Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
