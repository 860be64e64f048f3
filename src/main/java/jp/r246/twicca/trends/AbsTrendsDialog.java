/*
 * Shows trends as radio buttons and returns the chosen trend's query to the caller. On creation
 * the subclass supplies a cache, and if that cache is fresh its trends are shown at once.
 * Otherwise onStart clears it and starts a fetch of the subclass URL, and onTrendsLoaded refills
 * the cache and shows the result. Tapping a trend sets RESULT_OK with the query in EXTRA_TEXT and
 * closes; an empty list or a failed fetch closes the dialog instead.
 */
package jp.r246.twicca.trends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.base.activity.TwiccaAuthenticatedActivity;

public abstract class AbsTrendsDialog extends TwiccaAuthenticatedActivity implements View.OnClickListener, TrendsListener
{
	private TrendsCache trendsAdapter;
	private LinearLayout trendsContainer;
	private TrendsFetchTask fetchTask;

	protected OAuthSigner createRequest()
	{
		return OAuthSigner.create();
	}

	abstract protected TrendsCache createAdapter();
	abstract protected String getTrendsUrl();
	abstract protected int getItemLayoutId();

	@Override
	public void onClick(View view)
	{
		Intent result = new Intent();
		// Each button's tag holds its Trend, set in populateTrends, which is how the tapped item
		// is found.
		result.putExtra(Intent.EXTRA_TEXT, ((Trend) view.getTag()).query);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_trends_current);

		trendsContainer = (LinearLayout) findViewById(R.id.TrendsContainer);

		trendsAdapter = createAdapter();

		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_progress);
		((ImageView) findViewById(R.id.ProgressImage)).startAnimation(rotate);
		if ( trendsAdapter.isFresh() )
		{
			populateTrends(trendsAdapter.trends);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Runs on every start, so a cache that has gone stale while the dialog was stopped
		// triggers a new fetch.
		if ( !trendsAdapter.isFresh() )
		{
			trendsAdapter.clear();

			fetchTask = new TrendsFetchTask(this, createRequest());
			fetchTask.execute(new String[] {getTrendsUrl()});
		}
	}

	@Override
	public final void onTrendsLoaded(int statusCode, ArrayList trends, long timestamp)
	{
		fetchTask = null;

		if ( statusCode == 200 )
		{
			// Cleared again before refilling so the fetched trends replace the cache contents
			// instead of adding to them.
			trendsAdapter.clear();
			final int trendCount = trends.size();
			for ( int i = 0; i < trendCount; i++ )
			{
				trendsAdapter.addTrend((Trend) trends.get(i));
			}
			populateTrends(trends);
			// Stores the timestamp passed in with the fetch result alongside the new trends.
			trendsAdapter.timestamp = timestamp;
		}
		else
		{
			// Any status other than 200 reports the error and closes without setting a result
			// here.
			showError(statusCode);
			finish();
		}
	}

	private void populateTrends(ArrayList trends)
	{
		int trendsCount = trends.size();
		if ( trendsCount > 0 )
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			for ( int i = 0; i < trendsCount; i++ )
			{
				RadioButton trendName = new RadioButton(this);
				trendName.setBackgroundResource(R.drawable.bg_radio);
				trendName.setText(((Trend) trends.get(i)).name);
				trendName.setButtonDrawable(getItemLayoutId());
				trendName.setVisibility(View.VISIBLE);
				trendName.setTag(trends.get(i));
				trendName.setLines(1);
				trendName.setOnClickListener(this);
				trendsContainer.addView(trendName, params);
			}
			// The loading spinner stays up until at least one trend is added; with none, the else
			// branch cancels instead.
			findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
			trendsContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.SAVED_SEARCH_NOT_FOUND), Toast.LENGTH_SHORT);
			toast.show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}
