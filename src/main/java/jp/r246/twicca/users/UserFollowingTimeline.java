/*
 * Timeline of statuses for the screen name passed in the USER_SCREEN_NAME intent extra, using
 * id-based paging. Refresh, older and gap requests all send the screen name with retweets and
 * entities included, and take since_id and max_id from ids already in the adapter. After each load
 * the follow bit in the notification.status preference is cleared. The list is capped at 20
 * statuses. Position and list caches are files named from the encoded screen name, or none when
 * there is no cache directory.
 */
package jp.r246.twicca.users;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.api.ApiRequest;
import jp.r246.twicca.startup.StartupRouter;
import jp.r246.twicca.timelines.Timeline;
import jp.r246.twicca.timelines.TimelineLoader;
import jp.r246.twicca.timelines.store.FileCache;
import jp.r246.twicca.timelines.store.NoCache;
import jp.r246.twicca.timelines.store.PositionStore;
import jp.r246.twicca.util.ActiveAccount;
import jp.r246.twicca.util.ScreenNameEncoder;

public class UserFollowingTimeline extends Timeline
{
	private String screenName;
	private String userKey;

	@Override
	protected final int getLayoutResource()
	{
		return R.layout.timeline_following_timeline;
	}

	@Override
	protected final View createHeaderView()
	{
		return null;
	}

	@Override
	protected final ApiRequest buildRefreshParams()
	{
		final int countTimeline = adapter.getCount();

		ApiRequest params = newApiRequest();
		params.put("screen_name", String.valueOf(screenName));
		params.put("include_rts", "1");
		params.put("include_entities", "t");

		// since_id is the top id minus one, so with a top status 1000 the request sends 999 and
		// the newest known status comes back too; an empty list sends no since_id.
		if ( countTimeline != 0 )
		{
			params.put("since_id", String.valueOf(adapter.getItemId(0) - 1));
		}

		return params;
	}

	@Override
	protected final ApiRequest buildOlderParams()
	{
		final int countTimeline = adapter.getCount();

		ApiRequest params = newApiRequest();

		params.put("screen_name", String.valueOf(screenName));
		params.put("include_rts", "1");
		params.put("include_entities", "t");

		if ( countTimeline != 0 )
		{
			// max_id is the bottom id minus one, so with a last item 500 it requests ids up to
			// 499, leaving out the item already shown.
			params.put("max_id", String.valueOf(adapter.getItemId(countTimeline - 1) - 1));
		}

		return params;
	}

	@Override
	protected final ApiRequest buildPagingParams(int position)
	{
		final int countTimeline = adapter.getCount();

		ApiRequest params = newApiRequest();

		params.put("screen_name", String.valueOf(screenName));
		params.put("include_rts", "1");
		params.put("include_entities", "t");

		// Fills the gap at position: with ids 900 above and 700 below, max_id is 899 and since_id
		// is 699; at either end of the list that bound is left out.
		if ( position - 1 >= 0 )
		{
			params.put("max_id", String.valueOf(adapter.getItemId(position - 1) - 1));
		}
		if ( position + 1 < countTimeline )
		{
			params.put("since_id", String.valueOf(adapter.getItemId(position + 1) - 1));
		}

		return params;
	}

	@Override
	protected final TimelineLoader createLoader(ApiRequest apiParams, int loadType, int currentItemId)
	{
		return new TimelineLoader(this, apiParams, loadType, currentItemId);
	}

	@Override
	protected final String setApiUrl()
	{
		return ActiveAccount.getUserFollowingTimelineUrl();
	}

	@Override
	protected final int getTimelineType()
	{
		return 19;
	}

	@Override
	final protected PositionStore setPositionStore()
	{
		File cacheFile = getTimelineCacheDir();
		if ( cacheFile == null )
		{
			return new NoCache();
		}
		else
		{
			return new FileCache(new File(cacheFile, "user_following."
					+ userKey
					+ ".status"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();

		if ( !intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME") )
		{
			finish();
		}
		screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
		// Both fields are set before super.onCreate, so any of this class's overrides called
		// during that setup, such as the cache file naming, already see them.
		userKey = ScreenNameEncoder.encode(screenName);

		super.onCreate(savedInstanceState);

		String title = getString(R.string.TWICCA_SCREEN_NAME_S_TIMELINE);
		title = title.replace("%%screen_name%%", screenName);
		setTitle(title);

		findViewById(R.id.MenuStatusUpdateButton).setOnClickListener(this);
	}

	@Override
	public final void onTimelineLoaded(final int loadType, final ArrayList timeline, final int currentItemId)
	{
		super.onTimelineLoaded(loadType, timeline, currentItemId);

		int unreadStatus = prefs.getInt("notification.status", 0);

		// Masking with 5 keeps the values 1 and 4, so 7 becomes 5; the preference is committed
		// before the notification and startup route are refreshed.
		if ( (unreadStatus & 2) > 0 )
		{
			// フォロー通知のビットだけを落とす
			prefsEditor.putInt("notification.status", unreadStatus & 5);

			prefsEditor.commit();

			updateNotification(this);

			StartupRouter.update(this, 1);
		}
	}

	@Override
	public final void onRefreshFinished(boolean hasNewTweets, ArrayList timeline)
	{
		super.onRefreshFinished(hasNewTweets, timeline);

		// Only when no load is running and the follow bit is still set is the overlay menu hidden
		// and the unread indicator updated.
		if ( currentTask == null )
		{
			int unreadStatus = prefs.getInt("notification.status", 0);
			if ( (unreadStatus & 2) > 0 )
			{
				overlayMenu.setVisibility(View.GONE);

				updateUnreadIndicator();
			}
		}
	}

	@Override
	public final void restoreTimeline()
	{
		super.restoreTimeline();

		// このタイムラインの保持件数は20。
		maxTweetsPerLoad = 20;
	}

	@Override
	protected final File getCacheFile()
	{
		File cacheFile = getTimelineCacheDir();
		if ( cacheFile == null )
		{
			return null;
		}

		return new File(cacheFile, "user_following"
				+ userKey
				+ ".cache");
	}

}
