/*
 * Callbacks through which a TimelineLoadTask reports progress, parsed results, error outcomes and
 * cancellation.
 */
package jp.r246.twicca.timelines;

import java.util.ArrayList;

import jp.r246.twicca.timelines.model2.TimelineSpec;

public interface TimelineListener {

    void onTimelineLoaded(int requestType, ArrayList result, int limit);

    void onTimelineFetched(TimelineSpec timelineSpec);

    void onProgress(int progress);

    void onLoadCancelled();
}
