/*
 * Base for timelines that page with numeric cursors instead of status ids. Load types 1 and 3
 * replace the list and load type 2 appends to it. On a replacing load the top id is saved to the
 * position store when it is newer. Any loaded statuses are handed to a background cache save. The
 * cursor received through setCursor feeds buildOlderParams, and subclasses add their own
 * parameters in prepareRefreshRequest and prepareOlderRequest.
 */
package jp.r246.twicca.timelines;

import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.r246.twicca.api.ApiRequest;
import jp.r246.twicca.friendships.CursorListener;
import jp.r246.twicca.timelines.adapter.Status;
import jp.r246.twicca.timelines.tasks.CacheSaveTask;
import jp.r246.twicca.util.KeyUtils;

public abstract class CursoredTimeline extends Timeline implements CursorListener
{
	private long nextCursor;
	/**
	 * Never reassigned in this class, so every refresh request sends cursor -1.
	 */
	private long sinceCursor = -1;

	protected abstract ApiRequest prepareRefreshRequest(ApiRequest request);
	protected abstract ApiRequest prepareOlderRequest(ApiRequest request);

	@Override
	public void onTimelineLoaded(final int loadType, final ArrayList timeline, final int currentItemId)
	{
		currentTask = null;

		final HashMap statuses = new HashMap();

		final int countResult = timeline.size();

		if ( loadType == 1 || loadType == 3 )
		{
			adapter.clearItems();

			for ( short i = 0; i < countResult; i++ )
			{
				final Status status = (Status) timeline.get(i);
				adapter.insertItem(i, status);
				adapter.notifyDataSetChanged();

				statuses.put(status.statusId, KeyUtils.toKey(status.statusId));
			}

			final long lastPosition = positionStore.getPosition();
			final int cnt = adapter.getCount();

			if ( cnt > 0 )
			{
				long newPosition = adapter.getItemId(0);
				// Only moves the stored position forward, so a reload whose top id is older keeps
				// the previous position.
				if ( newPosition > lastPosition )
				{
					positionStore.setPosition(newPosition);
					positionStore.save();
				}

				// Trims by removing the item at index maxTweetsPerLoad over and over; with 5020
				// items and a limit of 5000 the loop runs 20 times and keeps the first 5000.
				if ( countResult > 0 && cnt > maxTweetsPerLoad )
				{
					for ( int i = maxTweetsPerLoad; i < cnt; i++ )
					{
						adapter.removeItem(maxTweetsPerLoad);
					}
				}
			}

			hasMoreItems = true;
			listView.clearChoices();
			adapter.notifyDataSetChanged();

			updateSelectionOverlay();

			listView.setSelection(0);
		}
		else if ( loadType == 2 )
		{
			for ( short i = 0; i < countResult; i++ )
			{
				final Status status = (Status) timeline.get(i);
				adapter.addItem(status);
				adapter.notifyDataSetChanged();

				statuses.put(status.statusId, KeyUtils.toKey(status.statusId));
			}
		}

		if ( statuses.size() > 0 )
		{
			File cacheDir = getTimelineCacheDir();
			if ( cacheDir != null )
			{
				cacheTask = new CacheSaveTask(this, cacheDir);
				cacheTask.execute(statuses);
			}
		}

		completeProgress();
		headerLoading.setVisibility(View.GONE);
		footerLoading.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		nextCursor = -1;
	}

	@Override
	public final void setCursor(long cursor)
	{
		nextCursor = cursor;

		// A cursor of 0 marks the last page, so the read-more footer is hidden and hasMoreItems is
		// cleared; any other value shows the footer unless auto-paging is on.
		if ( nextCursor == 0 )
		{
			readMoreFooter.setVisibility(View.GONE);
			hasMoreItems = false;
		}
		else
		{
			if ( autoPager == true )
			{
				readMoreFooter.setVisibility(View.GONE);
			}
			else
			{
				readMoreFooter.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected final ApiRequest buildPagingParams(int position)
	{
		// Cursor paging ignores the position and sends only the base request.
		return newApiRequest();
	}

	@Override
	protected final ApiRequest buildRefreshParams()
	{
		ApiRequest params = newApiRequest();

		params.put("cursor", String.valueOf(sinceCursor));

		return prepareRefreshRequest(params);
	}

	@Override
	protected final ApiRequest buildOlderParams()
	{
		ApiRequest params = newApiRequest();

		params.put("cursor", String.valueOf(nextCursor));

		return prepareOlderRequest(params);
	}

	/**
	 * 保持件数を最低5000件にする。
	 */
	@Override
	public final void restoreTimeline()
	{
		super.restoreTimeline();

		// onTimelineLoaded trims to maxTweetsPerLoad, so raising a smaller restored limit here
		// lets cursored lists keep up to 5000 entries.
		if ( maxTweetsPerLoad < 5000 )
		{
			maxTweetsPerLoad = 5000;
		}
	}

}
