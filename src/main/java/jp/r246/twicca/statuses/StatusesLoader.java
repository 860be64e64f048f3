/*
 * Loads a single status as a one-element timeline. The JSON response is one object, not an array,
 * so the list holds one tweet, or none when parsing yields null. Progress is reported before and
 * after parsing.
 */
package jp.r246.twicca.statuses;

import java.util.ArrayList;

import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.TimelineListener;
import jp.r246.twicca.timelines.TimelineLoadTask;
import jp.r246.twicca.timelines.model.Tweet;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusesLoader extends TimelineLoadTask {

	public StatusesLoader(TimelineListener listener, OAuthSigner session, int fromId, int headerDataLength) {
		super(listener, session, fromId, headerDataLength);
	}

	@Override
	protected final ArrayList parseTimeline(String response) throws JSONException {
		ArrayList tweetArray = new ArrayList<Tweet>();
		
		publishProgress(new Integer[]{4500});
		Tweet tweet = TweetParser.parseStatusWithQuotes(new JSONObject(response),false);
		if (tweet != null)
			tweetArray.add(tweet);
		
		publishProgress(new Integer[]{10000});
		
		return tweetArray;
	}

}
