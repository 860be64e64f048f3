/*
 * Weekly-trends variant of TrendsBaseDialog that picks the TYPE_WEEK cache, its own icon and the
 * weekly endpoint, and signs a "date" parameter with today's date.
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
public class TrendsWeekDialog extends TrendsBaseDialog implements OnClickListener, TrendsListener {
	@Override
	protected final TrendsCache getCache() {
		return TrendsCache.getInstance(TrendsCache.TYPE_WEEK);
	}

	@Override
	protected final int getButtonDrawable() {
		return R.drawable.button_trends_week;
	}
	
	@Override
	protected final String getTrendsUrl() {
		return TwitterEndpoints.weeklyTrendsUrl();
	}

	@Override
	protected final OAuthSigner buildRequest() {
		OAuthSigner request = OAuthSigner.create();
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		// The date is formatted in UTC, so shortly after local midnight east of UTC it still names
		// the previous day.
		dateFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String today = dateFmt.format(new Date());
		request.addParameter("date", today);
		
		return request;
	}
}
