/*
 * Reports back the statuses a task was given, and those it handled.
 */
package jp.r246.twicca.statuses;

import java.util.ArrayList;

import jp.r246.twicca.timelines.model.Tweet;

public interface RetweetCallback {
	public void onRetweetResult(ArrayList<Tweet> original, ArrayList<Tweet> retweeted);
}
