/*
 * Decides whether a tweet is hidden, using user, word and source filter lists kept in the "twicca"
 * shared preferences. The add methods append an entry and call rebuildPatterns. That method dedups
 * each comma-separated list, writes it back, stores one quoted regex alternation per category
 * under filter.pattern keys, and drops the cached instance. getInstance then compiles those stored
 * strings into case-insensitive patterns that isFiltered applies to a tweet and any retweet chain
 * beneath it. rebuildPatterns must run after a list changes, or the cached patterns stay stale.
 */
package jp.r246.twicca.timelines.filter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import jp.r246.twicca.timelines.model.Tweet;

public final class TimelineFilter {
	
	/**
	 * Cached compiled filter. It is null until the first getInstance, and again after each
	 * rebuildPatterns.
	 */
	private static TimelineFilter instance = null;
	
	private Pattern userNamePattern = null;
	private Pattern screenNamePattern = null;
	private Pattern screenNameInTextPattern = null;
	private Pattern userIdPattern = null;
	private Pattern wordsPattern = null;
	private Pattern sourcePattern = null;

	/**
	 * A missing preference leaves the matching pattern null, and isFiltered skips null patterns.
	 * Source, screen name and user id patterns are anchored with ^( )$ and so must match the whole
	 * field. Words, display names and the in-text screen name pattern only need to occur somewhere
	 * in it.
	 */
	private TimelineFilter(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("twicca", Context.MODE_PRIVATE);

		// via に対する正規表現
		String tmp = sharedPref.getString("filter.pattern.source",null);
		if (tmp != null) {
			this.sourcePattern = Pattern.compile("^("+tmp+")$",Pattern.CASE_INSENSITIVE);
		} else {
			this.sourcePattern = null;
		}

		// ワードフィルタに対する正規表現
		tmp = sharedPref.getString("filter.pattern.words", null);
		if (tmp != null) {
			this.wordsPattern = Pattern.compile("("+tmp+")",Pattern.CASE_INSENSITIVE);
		} else {
			this.wordsPattern = null;
		}

		// ユーザフィルタを正規表現にコンパイル
		tmp = sharedPref.getString("filter.pattern.user_name",null);
		if (tmp != null) {
			this.userNamePattern = Pattern.compile("("+tmp+")",Pattern.CASE_INSENSITIVE);
		} else {
			this.userNamePattern = null;
		}

		//   screen_name
		tmp = sharedPref.getString("filter.pattern.user_screen_name", null);
		if (tmp != null) {
			this.screenNamePattern = Pattern.compile("^("+tmp+")$",Pattern.CASE_INSENSITIVE);
			// The same screen names are compiled a second time without anchors, so that isFiltered
			// can search screenNameLabel.
			this.screenNameInTextPattern= Pattern.compile("("+tmp+")",Pattern.CASE_INSENSITIVE);
		} else {
			this.screenNamePattern = null;
			this.screenNameInTextPattern= null;
		}

		//  user_id
		tmp = sharedPref.getString("filter.pattern.user_id", null);
		if (tmp != null) {
			this.userIdPattern = Pattern.compile("^("+tmp+")$",Pattern.CASE_INSENSITIVE);
		} else {
			this.userIdPattern = null;
		}
	}

	/**
	 * Each entry goes through Pattern.quote, so regex characters match literally. For example,
	 * ["a.b","c"] gives "\Qa.b\E|\Qc\E". An empty list gives null, and callers then remove the
	 * key.
	 */
	private static String joinPatterns(ArrayList patterns) {
		Iterator iterator = patterns.iterator();
		StringBuffer buffer = new StringBuffer();
		while (iterator.hasNext()) {
			if (buffer.length() > 0)
				buffer.append("|");
			buffer.append(Pattern.quote((String) iterator.next()));
		}
		return (buffer.length() > 0)
		  ? buffer.toString()
		  : null;
	}

	/**
	 * A blank input or a result with no parts gives an empty list. Otherwise entries are trimmed
	 * and blank ones dropped, so " x, ,y " gives ["x","y"].
	 */
	private static ArrayList splitList(String pref_list) {
		ArrayList result = null;
		if (pref_list.trim().equals("")) {
			return new ArrayList();
		}
		String[] splitted = pref_list.split(",");
		// split returns an empty array for input made only of commas, such as ",,".
		if (splitted.length==0)
			return new ArrayList();
		result = new ArrayList();
		for (String a: splitted) {
			String b = a.trim();
			if (!b.equals(""))
				result.add(b);
		}
		return result;
	}

	// singleton
	public static TimelineFilter getInstance(Context context) {
		// Patterns are compiled only when no instance is cached. Later calls reuse them until
		// rebuildPatterns clears the cache.
		if (instance==null)
			instance = new TimelineFilter(context);
		return instance;
	}
	
	/**
	 * Appends "@" plus the name without checking for duplicates. rebuildPatterns removes repeats
	 * and recompiles.
	 */
	public static void addUserFilter(Context context, String screenName) {
		SharedPreferences sharedPref = context.getSharedPreferences("twicca", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// ユーザフィルタのリストを取得
		String tmp = sharedPref.getString("filter.user", "");
		if (tmp.equals("")) {
			tmp = "@"+screenName;
		} else {
			tmp += ",@"+screenName;
		}
		editor.putString("filter.user", tmp);
		editor.commit();
		rebuildPatterns(context);
	}

	/**
	 * Normalises all three filter lists and regenerates their patterns in one commit. Duplicates
	 * are compared in lower case, and the first spelling is kept.
	 */
	public static void rebuildPatterns(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("twicca", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// ユーザ
		String tmp = sharedPref.getString("filter.user","");
		String tmp2= sharedPref.getString("filter.words","");
		String tmp3= sharedPref.getString("filter.source","");
	
		ArrayList alist = splitList(tmp);
		ArrayList alist2 = new ArrayList();
		ArrayList alist_user_name = new ArrayList();
		ArrayList alist_screen_name = new ArrayList();
		ArrayList alist_user_id = new ArrayList();
		String stmp = "";
		StringBuffer b = new StringBuffer();
		// Example: "@Foo, @foo ,id:42,Bob" is stored as "@Foo,id:42,Bob", giving screen names
		// ["Foo"], user ids ["42"] and display names ["Bob"]. An @ entry containing other
		// characters, such as "@a b", counts as a display name.
		for (Iterator iterator = alist.iterator(); iterator.hasNext();)
		{
			String a = (String) iterator.next();
			String c = a.toLowerCase();
			if (!alist2.contains(c))
			{
				alist2.add(c);
				if (b.length() > 0)
					b.append(",");
				b.append(a);
				if (a.matches("^@[a-zA-Z0-9_]+$")) {
					// The @ or id: prefix is stripped before the value is quoted into its pattern.
					alist_screen_name.add(a.substring(1));
				} else if (a.startsWith("id:")) {
					alist_user_id.add(a.substring(3));
				} else {
					alist_user_name.add(a);
				}
			}
		}
		stmp = b.toString();
		editor.putString("filter.user",stmp);
		// ここで正規表現を作って保存
		// user_name
		tmp = joinPatterns(alist_user_name);
		if (tmp == null) {
			editor.remove("filter.pattern.user_name");
		} else {
			editor.putString("filter.pattern.user_name", tmp);
		}
		// screen_name
		tmp = joinPatterns(alist_screen_name);
		if (tmp == null) {
			editor.remove("filter.pattern.user_screen_name");
		} else {
			editor.putString("filter.pattern.user_screen_name", tmp);
		}
		// user_id
		tmp = joinPatterns(alist_user_id);
		if (tmp == null) {
			editor.remove("filter.pattern.user_id");
		} else {
			editor.putString("filter.pattern.user_id", tmp);
		}


		// Word entries are deduplicated the same way. alist_user_name is reused here to hold the
		// words.
		alist = splitList(tmp2);
		alist2 = new ArrayList();
		alist_user_name = new ArrayList();
		stmp = "";
		b = new StringBuffer();
		for (Iterator iterator = alist.iterator(); iterator.hasNext();)
		{
			String a = (String) iterator.next();
			String c = a.toLowerCase();
			if (!alist2.contains(c))
			{
				alist2.add(c);
				if (b.length() > 0)
					b.append(",");
				b.append(a);
				alist_user_name.add(a);
			}
		}
		stmp = b.toString();
		editor.putString("filter.words",stmp);
		// ここで正規表現を作って保存
		// words
		tmp = joinPatterns(alist_user_name);
		if (tmp == null) {
			editor.remove("filter.pattern.words");
		} else {
			editor.putString("filter.pattern.words", tmp);
		}

		// Source entries are processed the same way. Their pattern is later anchored, so a source
		// label must match one entry as a whole.
		alist = splitList(tmp3);
		alist2 = new ArrayList();
		alist_user_name = new ArrayList();
		stmp = "";
		b = new StringBuffer();
		for (Iterator iterator = alist.iterator(); iterator.hasNext();)
		{
			String a = (String) iterator.next();
			String c = a.toLowerCase();
			if (!alist2.contains(c))
			{
				alist2.add(c);
				if (b.length() > 0)
					b.append(",");
				b.append(a);
				alist_user_name.add(a);
			}
		}
		stmp = b.toString();
		editor.putString("filter.source",stmp);
		// ここで正規表現を作って保存
		// source
		tmp = joinPatterns(alist_user_name);
		if (tmp == null) {
			editor.remove("filter.pattern.source");
		} else {
			editor.putString("filter.pattern.source", tmp);
		}

		// 書き出し
		editor.commit();
		// シングルトンをリセット
		instance = null;
	}

	/**
	 * Appends without deduplicating. rebuildPatterns then merges case-insensitive repeats and
	 * recompiles the patterns.
	 */
	public static void addWordFilter(Context context, String word) {
		SharedPreferences sharedPref = context.getSharedPreferences("twicca", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		String words = sharedPref.getString("filter.words","");
		if (words.equals("")) {
			words = word;
		} else {
			words += ","+word;
		}
		editor.putString("filter.words", words);
		editor.commit();
		rebuildPatterns(context);
	}
	
	/**
	 * Checks the status and then each nested retweetedStatus in turn, returning true at the first
	 * pattern that matches. A null pattern or a null field skips that check.
	 */
	public final boolean isFiltered(Tweet status) {
		while (true)
		{
			if (userNamePattern != null && status.displayName != null
					&& userNamePattern.matcher(status.displayName).find()) {
				// ユーザ名フィルタと合致
				return true;
			}
			if (screenNamePattern != null && status.screenName != null
					&& screenNamePattern.matcher(status.screenName).find()) {
				// ユーザフィルタと合致
				return true;
			}
			if (userIdPattern != null
					&& userIdPattern.matcher(String.valueOf(status.userId)).find()) {
				// ユーザフィルタと合致
				return true;
			}
			// wordsPattern comes from the word list, so words are matched against the source field
			// here.
			if (wordsPattern != null && status.source != null
					&& wordsPattern.matcher(status.source).find()) {
				return true;
			}
			if (screenNameInTextPattern != null && status.screenNameLabel != null
					&& screenNameInTextPattern.matcher(status.screenNameLabel).find()) {
				return true;
			}
			if (sourcePattern != null && status.sourceLabel != null
					&& sourcePattern.matcher(status.sourceLabel).find()) {
				return true;
			}
			// The loop ends only when there is no further retweeted status, after which the result
			// is false.
			if (status.retweetedStatus == null) {
				// RTされていない場合はここで終了
				break;
			} else {
				status = status.retweetedStatus;
			}
		}
		return false;
	}
}
