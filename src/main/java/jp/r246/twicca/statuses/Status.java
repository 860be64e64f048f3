/*
 * Shows one status and then follows its reply chain backwards, one status per load. onCreate seeds
 * the list either with a passed Tweet or with only a status id. getTimelineUrlPath then points the
 * next load at the status-show URL for that id, or for the reply target of the last item, so each
 * older load appends the status it replies to. onScroll, reloadTimeline and onTimelineLoaded all
 * inspect the last item and stop paging once neither it nor its retweeted status has a reply id.
 * Scroll state goes to a NullStateStore, and no list header is shown.
 */
package jp.r246.twicca.statuses;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineActivity;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.state.NullStateStore;
import jp.r246.twicca.timelines.state.StateStore;

/**
 * 単一のステータス表示画面
 */
public class Status extends TimelineActivity {

    /**
     * スクロール状態の保存先を生成する
     */
    @Override
    protected final StateStore createScrollState() {
        return new NullStateStore();
    }

    /**
     * ページサイズは 9 に固定
     */
    @Override
    protected final int getTimelineType() {
        return 9;
    }

    /**
     * ステータス表示画面用レイアウトボタン無しを設定
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.timeline_no_menu;
    }

    /**
     * ヘッダなし
     */
    @Override
    protected final View createListHeader() {
        return null;
    }

    /**
     * 会話取得用Loaderを生成する
     */
    @Override
    protected final TimelineLoadTask newLoadTask(OAuthSigner client, int pageSize, int pageNumber) {
        return new StatusesLoader(this, client, pageSize, pageNumber);
    }

    /**
     * ステータスID
     */
    private long statusId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("jp.r246.twicca.STATUS")) {
            // Text is formatted before the status is added. A retweet's inner status is formatted
            // only when the outer status has no reply id.
            Tweet s = (Tweet) intent.getSerializableExtra("jp.r246.twicca.STATUS");
            s.spannedText = TweetParser.formatText(s);
            // The conversation title is set when the status replies to another, or when its
            // retweeted status does.
            if (s.replyToId != null) {
                setTitle(getString(R.string.TWICCA_CONVERSATION));
            } else if (s.retweetedStatus != null) {
                s.retweetedStatus.spannedText = TweetParser.formatText(s.retweetedStatus);
                if (s.retweetedStatus.replyToId != null) {
                    setTitle(getString(R.string.TWICCA_CONVERSATION));
                }
            }

            timelineAdapter.add(s);
            timelineAdapter.notifyDataSetChanged();

            statusId = s.tweetId;
        } else if (intent.hasExtra("jp.r246.twicca.STATUS_ID")) {
            statusId = intent.getLongExtra("jp.r246.twicca.STATUS_ID", -1);
            // A missing or non-positive id, including the -1 default, closes the screen.
            if (statusId <= 0) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The nested checks require auto paging, more items, a positive page size and a non-empty
        // list, with no refresh, saved-search or image-cache task running. The rows below the
        // visible ones must also be at most half a page. For example, with pageSize 20, 30 rows,
        // first visible 5 and 15 visible, 10 <= 10, so a load starts.
        if (isActive() && autoPager) {
            if (hasMoreItems) {
                if (pageSize > 0 && totalItemCount > 0) {
                    if (refreshTask == null && savedSearchesTask == null && imageCacheTask == null) {
                        if (totalItemCount - (firstVisibleItem + visibleItemCount) <= pageSize / 2) {
                            int count = timelineAdapter.getCount();
                            // An empty list loads the status by statusId when one is known.
                            // Otherwise paging is switched off and both loading indicators are
                            // hidden.
                            if (count == 0) {
                                if (statusId > 0) {
                                    loadOlder();
                                } else {
                                    hasMoreItems = false;
                                    footerLoading.setVisibility(View.GONE);
                                    headerLoading.setVisibility(View.GONE);
                                }
                                return;
                            }
                            Tweet s = (Tweet) timelineAdapter.getItem(count - 1);
                            // Paging goes on only while the last item replies to something, either
                            // directly or through its retweeted status.
                            if (s.replyToId != null) {
                                loadOlder();
                            } else if (s.retweetedStatus != null) {
                                if (s.retweetedStatus.replyToId != null) {
                                    loadOlder();
                                } else {
                                    hasMoreItems = false;
                                    footerLoading.setVisibility(View.GONE);
                                    headerLoading.setVisibility(View.GONE);
                                }
                            } else {
                                hasMoreItems = false;
                                footerLoading.setVisibility(View.GONE);
                                headerLoading.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final OAuthSigner buildSinceParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("include_entities", "t");
        return params;
    }

    @Override
    protected final OAuthSigner buildMaxIdParams() {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("include_entities", "t");
        return params;
    }

    @Override
    protected final OAuthSigner buildPagingParams(int pageNumber) {
        OAuthSigner params = OAuthSigner.create();
        params.addParameter("include_entities", "t");
        return params;
    }

    @Override
    protected final String getTimelineUrlPath() {
        // With no adapter or an empty one, the request is for statusId itself. Otherwise it is for
        // the status that the last item replies to.
        String url = null;

        if (timelineAdapter == null) {
            url = TwitterEndpoints.statusShowUrl(statusId);
        } else {
            int count = timelineAdapter.getCount();

            if (timelineAdapter.getCount() > 0) {
                Tweet s = (Tweet) timelineAdapter.getItem(count - 1);
                // For a retweet the retweeted status's reply id is used, else the outer tweet's; the
                // callers load more only when one of them is set.
                url =
                        TwitterEndpoints
                                .statusShowUrl((s.retweetedStatus == null || s.retweetedStatus.replyToId == null) ? s.replyToId
                                        .longValue() : s.retweetedStatus.replyToId
                                        .longValue());
            } else {
                url = TwitterEndpoints.statusShowUrl(statusId);
            }
        }
        return url;
    }

    @Override
    public final void reloadTimeline() {
        // An empty list only sets hasMoreItems from whether a status id is known. With one item,
        // the passed status, an older load starts at once if there is a reply target. With more
        // items, nothing loads here: auto paging is armed, or the read-more footer is shown.
        final int count = timelineAdapter.getCount();
        if (count == 0) {
            if (statusId > 0) {
                hasMoreItems = true;
            } else {
                hasMoreItems = false;
            }
        } else if (count == 1) {
            Tweet s = (Tweet) timelineAdapter.getItem(count - 1);
            if (s.replyToId != null) {
                loadOlder();
            } else if (s.retweetedStatus != null) {
                if (s.retweetedStatus.replyToId != null) {
                    loadOlder();
                } else {
                    hasMoreItems = false;
                }
            } else {
                hasMoreItems = false;
            }
        } else {
            Tweet s = (Tweet) timelineAdapter.getItem(count - 1);
            if (s.replyToId != null) {
                if (autoPager) {
                    // Under auto paging the footer stays hidden and onScroll does the loading.
                    // Without it, the read-more footer is shown instead.
                    readMoreFooter.setVisibility(View.GONE);
                    hasMoreItems = true;
                } else {
                    readMoreFooter.setVisibility(View.VISIBLE);
                }
            } else if (s.retweetedStatus != null) {
                if (s.retweetedStatus.replyToId != null) {
                    if (autoPager) {
                        readMoreFooter.setVisibility(View.GONE);
                        hasMoreItems = true;
                    } else {
                        readMoreFooter.setVisibility(View.VISIBLE);
                    }
                } else {
                    hasMoreItems = false;
                }
            } else {
                hasMoreItems = false;
            }
        }
        updateSelectionOverlay();
    }

    @Override
    public final void onTimelineLoaded(int pageSize, ArrayList tweets,
                                       int pageNumber) {
        super.onTimelineLoaded(pageSize, tweets, pageNumber);

        int count = timelineAdapter.getCount();
        boolean keepLoading = true;
        if (count > 0) {
            // Android Beam gets the first (newest) status's web URL once, while none is set.
            if (isWebUrlEnabled()
                    && (getNfcPusher() == null || getNfcPusher().url == null)) {
                Tweet s = (Tweet) timelineAdapter.getItem(0);
                openUrl("http://twitter.com/"
                        + s.screenName + "/status/" + s.tweetId);
            }
            // Loading continues when the last item, or its retweeted status, has a reply id.
            Tweet s = (Tweet) timelineAdapter.getItem(count - 1);
            if (s.retweetedStatus != null) {
                if (s.retweetedStatus.replyToId != null) {
                    keepLoading = true;
                } else if (s.replyToId != null) {
                    keepLoading = true;
                } else {
                    keepLoading = false;
                }
            } else if (s.replyToId != null) {
                keepLoading = true;
            } else {
                keepLoading = false;
            }
        } else {
            // An empty list keeps loading enabled, so the first status can still be fetched by id.
            keepLoading = true;
        }
        // Stopping clears hasMoreItems and hides the footer and header loading views as well as
        // the read-more footer.
        if (!keepLoading) {
            hasMoreItems = false;
            footerLoading.setVisibility(View.GONE);
            headerLoading.setVisibility(View.GONE);
            readMoreFooter.setVisibility(View.GONE);
        }
    }

}
