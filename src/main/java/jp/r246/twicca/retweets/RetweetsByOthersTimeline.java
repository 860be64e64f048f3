/*
 * Configures one TimelineActivity screen whose tweets come from
 * TwitterEndpoints.retweetedToMeUrl(), supplying the fixed values the base class asks for: a type
 * code, endpoint path, web address, layout, cache file and scroll-state file. onCreate wires two
 * menu links in the layout to this activity, and onClick opens one of the two sibling retweet
 * timelines or passes any other view to the base class.
 */
package jp.r246.twicca.retweets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class RetweetsByOthersTimeline extends TimelineActivity
{
	@Override
	protected final int getTimelineType()
	{
		return 13;
	}

	@Override
	protected final String getTimelineUrlPath()
	{
		return TwitterEndpoints.retweetedToMeUrl();
	}

	@Override
	protected final String buildTwitterUrl()
	{
		return "http://twitter.com/retweets_by_others";
	}

	@Override
	protected final View createListHeader()
	{
		// Returning null means this screen supplies no list header of its own.
		return null;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.timeline_retweets_by_others;
	}

	@Override
	protected final File getCacheFile()
	{
		// This name and the scroll-state name below both differ from the files of the other
		// retweet timelines, which share the same getCacheRoot(), so their caches stay apart.
		return new File(getCacheRoot(), "retweets_by_others.cache");
	}

	@Override
	protected final StateStore createScrollState()
	{
		return new FileStateStore(new File(getCacheRoot(), "retweetbyothers.status"));
	}

	@Override
	protected final TimelineLoadTask newLoadTask(OAuthSigner client, int paging, int startId)
	{
		return new TimelineLoadTask(this, client, paging, startId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 「RTの RTした人」リンクの設定
		View retweetsByMe = findViewById(R.id.MenuRetweetsByYou);
		// Both listeners are this activity, so taps reach onClick below, while long presses go to
		// the base class's handler.
		retweetsByMe.setOnClickListener(this);
		retweetsByMe.setOnLongClickListener(this);

		// 「RTされた RTされた人」リンクの設定
		View yourTweetsRetweeted = findViewById(R.id.MenuRetweeted);
		yourTweetsRetweeted.setOnClickListener(this);
		yourTweetsRetweeted.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.MenuRetweetsByYou:
				this.startActivity(new Intent(this, RetweetsByYouTimeline.class));
				break;

			case R.id.MenuRetweeted:
				this.startActivity(new Intent(this, YourTweetsRetweetedTimeline.class));
				break;

			default:
				// Any other view, such as ones the base class registered, keeps its inherited
				// handling.
				super.onClick(view);
				break;
		}
	}
}
