/*
 * Timeline screen for sent direct messages: supplies TimelineActivity with its layout,
 * SentMessagesTimeline loader, endpoint, cache file and timeline type 6. Its scroll state is kept
 * in a file under the cache root rather than in preferences. Unlike the inbox it does not touch
 * notification flags. It checks for the same kind 403 and size 93 error marker as the inbox.
 */
package jp.r246.twicca.directmessages;

import android.view.View;
import android.widget.Toast;

import java.io.File;

import jp.r246.twicca.R;
import jp.r246.twicca.ThemeAttributes;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.timelines.state.FileStateStore;
import jp.r246.twicca.timelines.state.StateStore;

public class DirectMessageSent extends TimelineActivity {

    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_dm_sent;
    }

    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner signer,
                                                  int pagePosition,
                                                  int pageSize) {
        return new SentMessagesTimeline(this, signer, pagePosition, pageSize);
    }

    @Override
    protected final String getTimelineUrlPath() {
        return TwitterEndpoints.sentDirectMessagesUrl();
    }

    @Override
    protected final StateStore createScrollState() {
        // File-based scroll state in "dm_sent.status" under the cache root.
        return new FileStateStore(new File(getCacheRoot(), "dm_sent.status"));
    }

    @Override
    protected final int getTimelineType() {
        // The sent messages' timeline type.
        return 6;
    }

    @Override
    protected final File getCacheFile() {
        // A separate cache file from the inbox, so the two lists are stored apart.
        return new File(getCacheRoot(), "direct_messages_sent.cache");
    }

    @Override
    protected final View createListHeader() {
        return null;
    }

    @Override
    protected final boolean isQuickPostEnabled() {
        return false;
    }

    @Override
    public final void onTimelineFetched(TimelineSpec spec) {
        // On the marker it shows the re-authentication toast, clears the refresh, stops paging,
        // hides the loading indicators and resets the refresh icon, without handing the spec to
        // super.
        if (spec.kind == 403 && spec.size == 93) {
            Toast.makeText(this, R.string.YOUR_TWICCA_IS_NOT_ALLOWED_TO_ACCESS_OR_DELETE_YOUR_DIRECT_MESSAGES_PLEASE_RE_AUTHENTICATE, Toast.LENGTH_LONG).show();
            refreshTask = null;
            hideRefreshIndicator();
            hasMoreItems = false;
            headerLoading.setVisibility(View.GONE);
            footerLoading.setVisibility(View.GONE);
            // hasMoreItems was just set to false, so this always shows the read-more footer.
            if (autoPager & hasMoreItems)
                readMoreFooter.setVisibility(View.GONE);
            else
                readMoreFooter.setVisibility(View.VISIBLE);
            // The null check covers layouts that have no refresh button.
            if (refreshButton != null)
                refreshButton.setImageDrawable(ThemeAttributes.getThemeDrawable(this, R.attr.buttonRefresh));
        }
        else {
            super.onTimelineFetched(spec);
        }
    }

}
