/*
 * Daily-trends variant of TrendsBaseDialog that picks the TYPE_TODAY cache, its own icon and the
 * daily endpoint, and signs a "date" parameter with today's date.
 */
package jp.r246.twicca.trends;

import android.view.View.OnClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.r246.twicca.R;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 *  トレンドダイアログ
 *  
 */
public class TrendsTodayDialog extends TrendsBaseDialog implements OnClickListener, TrendsListener {
	@Override
	protected final TrendsCache getCache() {
		return TrendsCache.getInstance(TrendsCache.TYPE_TODAY);
	}
	
	@Override
	protected final int getButtonDrawable() {
		return R.drawable.button_trends_today;
	}

	@Override
	protected final String getTrendsUrl() {
		return TwitterEndpoints.dailyTrendsUrl();
	}
	
	@Override
	protected final OAuthSigner buildRequest() {
		OAuthSigner request = OAuthSigner.create();
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		// The date is taken in UTC, so just after local midnight in a zone ahead of UTC it is
		// still the previous day.
		dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String today = dateFmt.format(new Date());
		request.addParameter("date", today);
		
		return request;
	}
}
