/*
 * Configures a TimelineActivity screen fed by TwitterEndpoints.retweetedByMeUrl(), supplying its
 * type code, layout, cache file and scroll-state file. It also intercepts one activity result: for
 * request 100001 with RESULT_OK and the destroy action, the deleted tweets are taken out of the
 * adapter, the cache is rewritten, a user lookup is started and the list selection and overlay
 * menu are reset. Every other result goes to the base class.
 */
package jp.r246.twicca.retweets;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.StateStore;
import jp.r246.twicca.users.UserLookupTask;

public class RetweetsByYouTimeline extends TimelineActivity
{
	@Override
	protected final int getTimelineType()
	{
		return 14;
	}

	@Override
	protected final String getTimelineUrlPath()
	{
		return TwitterEndpoints.retweetedByMeUrl();
	}

	@Override
	protected final View createListHeader()
	{
		return null;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.timeline_retweets_by_you;
	}

	@Override
	protected final File getCacheFile()
	{
		return new File(getCacheRoot(), "retweets_by_you.cache");
	}

	@Override
	protected final StateStore createScrollState()
	{
		return new FileStateStore(new File(getCacheRoot(), "retweetbyyou.status"));
	}

	@Override
	protected final TimelineLoadTask newLoadTask(OAuthSigner client, int paging, int startId)
	{
		return new TimelineLoadTask(this, client, paging, startId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// ツイートの削除が完了した場合
		if (requestCode == 100001 && resultCode == Activity.RESULT_OK && "jp.r246.twicca.ACTION_DESTROY".equals(data.getAction()))
		{
			// The extra holds the deleted tweets as a serialized ArrayList, and each one is
			// removed from the adapter by its tweetId; two deleted tweets mean two removeById
			// calls.
			ArrayList<Tweet> deleted = (ArrayList<Tweet>)data.getSerializableExtra("jp.r246.twicca.STATUSES");

			for (int i = 0; i < deleted.size(); i++)
			{
				long id = deleted.get(i).tweetId;
				timelineAdapter.removeById(id);
			}

			// Saved only after every removal, so the cache file is written once and matches the
			// trimmed adapter.
			saveTimelineCache();

			// Starts a UserLookupTask for getScreenName() with a freshly created signer.
			new UserLookupTask(this, OAuthSigner.create()).execute(new String[] {getScreenName()});

			// 選択枠の解除
			timelineList.clearChoices();
			timelineList.requestLayout();

			// Called after both the removals and the selection reset, so the list redraws once
			// reflecting all of them.
			timelineAdapter.notifyDataSetChanged();
			overlayMenu.setVisibility(View.GONE);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
