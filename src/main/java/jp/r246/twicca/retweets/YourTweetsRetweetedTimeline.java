/*
 * Configures a TimelineActivity screen fed by TwitterEndpoints.retweetsOfMeUrl(), supplying the
 * type code, endpoint path, web address, layout, cache file and scroll-state file the base class
 * asks for. It adds no click or result handling, so everything else runs in TimelineActivity.
 */
package jp.r246.twicca.retweets;

import android.view.View;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class YourTweetsRetweetedTimeline extends TimelineActivity
{
	@Override
	protected final int getTimelineType()
	{
		return 15;
	}

	@Override
	protected final String getTimelineUrlPath()
	{
		return TwitterEndpoints.retweetsOfMeUrl();
	}

	@Override
	protected final String buildTwitterUrl()
	{
		return "http://twitter.com/retweeted_of_mine";
	}

	@Override
	protected final View createListHeader()
	{
		return null;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.timeline_your_tweets_retweeted;
	}

	@Override
	protected final File getCacheFile()
	{
		// The cache name differs from the scroll-state name below, and both differ from the other
		// retweet timelines' files under the same getCacheRoot().
		return new File(getCacheRoot(), "retweets_retweeted.cache");
	}

	@Override
	protected final StateStore createScrollState()
	{
		return new FileStateStore(new File(getCacheRoot(), "yourtweetsretweeted.status"));
	}

	@Override
	protected final TimelineLoadTask newLoadTask(OAuthSigner client, int paging, int startId)
	{
		return new TimelineLoadTask(this, client, paging, startId);
	}
}
