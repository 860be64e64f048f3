/*
 * Turns JSON objects from the microblog API into the app's model objects (Tweet, SavedSearch,
 * TwitterList, Trend, Location2). It also renders tweet and profile text as Spanned HTML in which
 * URLs, mentions, hashtags and similar tokens become placeholder links. The status, search, user
 * and direct-message parsers fill the same Tweet fields, pull URL and media entities through
 * shared private helpers, and end by calling formatText. Three static settings are read during
 * parsing: the icon size index, line breaking and the quote cache directory, so their setters must
 * run first. Parsing a status can also read or write a cache file and make a signed HTTP request
 * to load a quoted status.
 */
package jp.r246.twicca.net;

import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.savedsearches.SavedSearch;
import jp.r246.twicca.timelines.model.StringPair;
import jp.r246.twicca.timelines.model.StringTriple;
import jp.r246.twicca.timelines.model.Tweet;
import jp.r246.twicca.timelines.model2.TimelineSpec;
import jp.r246.twicca.trends.Location2;
import jp.r246.twicca.trends.Trend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ツイートをパースするクラス。<br>
 * JSONをメモリ上で処理する。<br>
 */
public final class TweetParser {
	/** ステータスURLのパターン */
	private static Pattern statusUrlPattern = Pattern.compile("https?://twitter.com/([0-9a-zA-Z_]+)/status(?:es)?/([0-9]+)/?\\z");
	private static final Pattern shortUrlPattern = Pattern.compile("(https?://)([^/]+/)(.{10}).+$");
	/** 公開リストのmode */
	public static int modePublic = 1;
	/** 非公開リストのmode */
	public static int modePrivate = 2;
	/** プロフィール画像のサイズ */
	public static final String[] imageSuffixes = {"_mini.", "_normal.", "_bigger."};
	/**
	 * Pixel sizes line up with imageSuffixes by index, so index 1 pairs "_normal." with 48.
	 */
	public static final int[] imageSizes = {24,48,73};
	/** プロフィール画像のサイズ */
	private static int sizeIndex = 1;
	/**
	 * When true, formatText turns line breaks into <br /> before the HTML conversion; it is
	 * changed only through setBreakLines.
	 */
	private static boolean breakLines = false;
	/**
	 * Directory for serialized quoted statuses. While it is null, quotes are neither read from nor
	 * written to disk and are always fetched.
	 */
	private static File cacheDir = null;

	/**
	 * Returns the pixel size for the current sizeIndex, e.g. 73 after setSizeIndex(2). An index
	 * outside 0..2 throws ArrayIndexOutOfBoundsException here and in resizeImageUrl.
	 */
	public static int getImageSize() {
		return imageSizes[sizeIndex];
	}
	
	/**
	 * Tweet本文のテキストにリンクなどをつけるメソッド
	 * @param tweet Tweet
	 * @return 整形後のSpanned
	 */
	public static Spanned formatText(Tweet tweet){
		// Uses the global breakLines setting, whereas quoted statuses are always formatted with
		// breaks off.
		return formatTextWithBreaks(tweet, breakLines);
	}

	/**
	 * Builds an HTML string from the tweet text, which is held in screenNameLabel, and converts it
	 * with Html.fromHtml. Every link targets "#", so only the visible text carries meaning. A null
	 * text gives an empty Spanned.
	 */
	private static Spanned formatTextWithBreaks(Tweet tweet, boolean breakLines) {
		Spanned src = null;
		if(tweet.screenNameLabel!=null){
			// NBSPとチルダを変換
			String srcBody = tweet.screenNameLabel;
			srcBody = srcBody.replace("\u00a0", " ");// &nbsp;
			srcBody = srcBody.replace("\u301c", "\uFF5E");// チルダ
			// Without a URL map, every URL is wrapped as written. With one, each URL found in the
			// map is replaced by its display form or removed.
			if (tweet.extras == null) {
				// URLの連結だけ行う
				srcBody = TextPatterns.URL_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			} else {
				// 展開可能URLの処理
				String keyBody = new String(srcBody);
				// Matching runs over an unchanged copy, so replacements made in srcBody cannot
				// shift the matcher's positions.
				Matcher uMatcher = TextPatterns.URL_PATTERN.matcher(keyBody);
				while(uMatcher.find()) {
					String usrc = uMatcher.group();
					Matcher msurl = TextPatterns.SHORT_URL_PATTERN.matcher(usrc);
					// When the short-URL pattern finds a match inside the URL, that match becomes
					// the lookup key instead of the whole URL match.
					if(msurl.find()) usrc = msurl.group();
					if (tweet.extras.containsKey(usrc)) {
						// rawText holds the short URL of a quoted status, set by
						// parseStatusWithQuotes. String.replace removes every occurrence of that
						// URL, and the remaining text is trimmed.
						if (tweet.rawText != null && tweet.rawText.equals(usrc)) {
							// 引用ツイートのURLは消す
							srcBody = srcBody.replace(usrc, "");
							srcBody = srcBody.trim();
						} else {
							StringTriple pair = (StringTriple) tweet.extras.get(usrc);
							if (pair.second == null) {
								String realUrl = pair.first;
								if (realUrl == null) {
									realUrl = usrc;
								}
								Matcher mresurl = shortUrlPattern.matcher(realUrl);
								if (mresurl.find()) {
									srcBody = srcBody.replace(usrc, "<a href=\"#\">"+mresurl.group(2)+mresurl.group(3)+"...</a>");
								} else {
									srcBody = srcBody.replace(usrc, "<a href=\"#\">"+realUrl.replace("http://", "").replace("https://", "")+"</a>");
								}
							} else {
								// When display_url is present, it is used verbatim as the link
								// text.
								srcBody = srcBody.replace(usrc, "<a href=\"#\">"+pair.second+"</a>");
							}
						}
					}
				}
			}
			// The remaining token types are wrapped in this fixed order, and each pass runs over
			// the HTML produced by the passes before it.
			srcBody = TextPatterns.MARKET_LINK_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_SLUG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.HASHTAG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.COORDINATES_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			if (breakLines) {
				// Html.fromHtml treats raw line breaks as ordinary whitespace, so they are turned
				// into tags first to survive the conversion.
				srcBody = srcBody.replaceAll("(\r|\n|\r\n)", "<br />");// 改行
			}
			src = Html.fromHtml(srcBody);// テキストにStyle適応
		} else {
			src = Html.fromHtml("");// テキストにStyle適応
		}
		return src;
	}

	/**
	 * 日時のパース
	 */
	public static long parseDate(String createdAtStr){
		// Two layouts are accepted, told apart by whether the string contains a comma. "Mon, 05
		// Mar 2012 10:20:30 +0000" splits, once the commas are removed, into [Mon, 05, Mar, 2012,
		// 10:20:30, +0000]. "Mon Mar 05 10:20:30 +0000 2012" splits into [Mon, Mar, 05, 10:20:30,
		// +0000, 2012]. Fields are read by position, so any other layout throws an index or
		// number-format exception.
		if (createdAtStr.matches(".*,.*")) {
			// カンマ入りの日付形式
			String[] tokens = createdAtStr.replace(",", "").split(" ");
			String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
			String[] time = tokens[4].split(":");
			// The calendar uses the zone that TimeZone.getTimeZone returns for the offset token,
			// so the fields set below are read as times in that zone.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tokens[5]));
			cal.set(Calendar.YEAR, Integer.parseInt(tokens[3]));
			// Each month name takes three letters in the string, so its index divided by three is
			// the Calendar month: "Mar" sits at 6, giving 2. An unknown name gives -1/3, which is
			// 0 in integer division, i.e. January.
			cal.set(Calendar.MONTH, months.indexOf(tokens[2])/3);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[1]));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			cal.set(Calendar.SECOND, Integer.parseInt(time[2]));
			return cal.getTimeInMillis();
		} else {
			// 普通の日付形式
			String[] tokens = createdAtStr.split(" ");
			String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
			String[] time = tokens[3].split(":");
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tokens[4]));
			// In this layout the year is the last token and the zone comes just before it.
			cal.set(Calendar.YEAR, Integer.parseInt(tokens[5]));
			cal.set(Calendar.MONTH, months.indexOf(tokens[1])/3);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[2]));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			cal.set(Calendar.SECOND, Integer.parseInt(time[2]));
			return cal.getTimeInMillis();
		}
	}
	
	
	/**
	 * 日時をリソースの書式で整形する
	 * @param created 作成日時
	 * @return 成形後文字列
	 */
	public static String formatDate(Resources res, long created) {
		// Uses the device's default zone, whereas parseDate takes its zone from the string.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(created);
		String month = res.getStringArray(R.array.MONTH_NAME)[cal.get(Calendar.MONTH)];
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The suffix array is indexed by day%100. Days run 1..31, so the index equals the day and
		// the array needs entries up to index 31; day 3 picks element 3.
		String monthDay = day+res.getStringArray(R.array.ORDINUL_NUMBERS_SUFFIX)[day%100];
		String hourOfDay = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		String hour = String.valueOf(cal.get(Calendar.HOUR));
		// Calendar.AM_PM is 0 or 1 and selects the first or second entry of the resource array.
		String ampm = res.getStringArray(R.array.AM_PM)[cal.get(Calendar.AM_PM)];
		// ゼロ埋めした分
		String minuteZ = minute.length() < 2 ? "0"+minute : minute;
		// The localized template decides which placeholders appear. minute is unpadded ("5") while
		// minutez is padded ("05"); hour runs 0–11 and hour_of_day runs 0–23.
		return res.getString(R.string.HOUR_MINUTE_MONTH_DAY)
				.replace("%%month%%", month)
				.replace("%%day%%", monthDay)
				.replace("%%hour_of_day%%", hourOfDay)
				.replace("%%minute%%", minute)
				.replace("%%hour%%", hour)
				.replace("%%minutez%%", minuteZ)
				.replace("%%ampm%%", ampm);
	}
    
	/**
	 * ステータスJSONをTweetに変換
	 * @param status ステータスJSON
	 * @return ステータス
	 * @throws JSONException
	 */
	public static Tweet parseStatus(JSONObject status) throws JSONException {
		// Quotes are resolved at this level. The nested parse of a fetched quote passes false, so
		// a quote is never expanded any further.
		return parseStatusWithQuotes(status, true);
	}
	
	/**
	 * ステータスJSONをTweetに変換
	 * @param status ステータスJSON
	 * @param parseQuotes 引用ツイートを取得するかどうか
	 * @return ステータス
	 * @throws JSONException
	 */
	public static Tweet parseStatusWithQuotes(JSONObject status, boolean parseQuotes) throws JSONException {
		Tweet tweet = new Tweet();
		// A missing "user" or "id" key throws JSONException to the caller before any other field
		// is read.
		JSONObject user = status.getJSONObject("user");
		// Status
		tweet.tweetId = status.getLong("id");
		// The text is kept in screenNameLabel, the field every formatter reads. source starts as
		// the same text and gets the entity URLs appended below.
		tweet.screenNameLabel = status.getString("text");// text
		tweet.source = tweet.screenNameLabel;
		// Decodes the four escapes that can appear in the source field, then strips tags, leaving
		// only the anchor's text.
		tweet.sourceLabel = status.getString("source")//投稿に使用されたclientの名前
									.replace("&amp;", "&")
									.replace("&lt;", "<")
									.replace("&gt;", ">")
									.replace("&#39;", "'")
									.replace("\r","").replaceAll("<[^>]+>","");
		// The field named retweeted receives the JSON "favorited" flag.
		tweet.retweeted = status.getBoolean("favorited");
		tweet.createdAt = parseDate(status.getString("created_at"));//投稿日時
		// The reply-to screen name is stored in lang. It stays null when the key is absent or
		// null, and replyToId follows the same rule.
		if (status.isNull("in_reply_to_screen_name")){
			tweet.lang = null;
		} else {
			tweet.lang = status.getString("in_reply_to_screen_name");// 返信先スクリーンネーム
		}
		if (status.isNull("in_reply_to_status_id")){
			tweet.replyToId = null;
		} else {
			tweet.replyToId = status.getLong("in_reply_to_status_id");// 返信先ID
		}
		// 展開可能URLの処理
		if (status.has("entities")) {
			Map<String,StringTriple> entities = parseEntities(status.getJSONObject("entities"));
			tweet.extras = entities;
			if(tweet.screenNameLabel!=null){
				// For each entity, appends the display URL and then the expanded URL to the text,
				// so source holds the text plus both forms of every URL.
				StringBuffer sb = new StringBuffer(tweet.screenNameLabel);
				for (String url : entities.keySet()) {
					StringTriple pair = entities.get(url);
					sb.append(pair.second).append(pair.first);
					// An entity counts as a quote when its expanded URL matches statusUrlPattern
					// and the text ends with its short URL. An expanded URL ending
					// "/abc/status/123" yields screen name "abc" and status id "123".
					if (parseQuotes && pair.first != null) {
						Matcher smatcher = statusUrlPattern.matcher(pair.first);
						if (smatcher.find() && tweet.screenNameLabel.endsWith(url)) {
							String screenName = smatcher.group(1);
							String statusId = smatcher.group(2);
							File cacheFile = null;
							if (cacheDir != null) {
								cacheFile = new File(cacheDir, "quote_"+statusId);
							}
							// A cached quote is deserialized and its Spanned text is rebuilt
							// without line breaks, as is the text of any status it retweets. Any
							// failure while reading deletes the cache file.
							if (cacheFile != null && cacheFile.exists()) {
								try {
									FileInputStream fis = new FileInputStream(cacheFile);
									ObjectInputStream ois = new ObjectInputStream(fis);
									tweet.quotedStatus = (Tweet)ois.readObject();
									tweet.quotedStatus.spannedText = formatTextWithBreaks(tweet.quotedStatus, false);
									if (tweet.quotedStatus.retweetedStatus != null) {
										tweet.quotedStatus.retweetedStatus.spannedText = formatTextWithBreaks(tweet.quotedStatus.retweetedStatus, false);
									}
									// Recording the short URL in rawText makes the formatters drop
									// it from the displayed text.
									tweet.rawText = url;
									ois.close();
									fis.close();
								} catch (Exception e) {
									cacheFile.delete();
								}
							}
							// Reached when nothing was loaded from the cache: no directory, no
							// file, or a read that failed before the quote was set.
							if (tweet.quotedStatus == null) {
								OAuthSigner signer = OAuthSigner.create();
								HttpClient httpClient = new HttpClient();
								try {
									// Fetches the quoted status within this call using an
									// OAuth-signed GET. A non-success response leaves quotedStatus
									// null, and parsing continues.
									HttpResponse2 response = httpClient.get2(signer.buildSignedUrl("GET", TwitterEndpoints.statusShowUrl(Long.valueOf(statusId))));
									if(response.isSuccess()){
										InputStreamReader is = new InputStreamReader(response.content, "UTF-8");
										BufferedReader br = new BufferedReader(is, 8192);
										String line = null;
										StringBuffer sb2 = new StringBuffer();
										while((line = br.readLine()) != null){
											sb2.append(line);
										}
										is.close();
										// Parsed with parseQuotes false, so the quote does not
										// fetch quotes of its own. It is then serialized into the
										// cache when a directory is set.
										Tweet quotedStatus = TweetParser.parseStatusWithQuotes(new JSONObject(sb2.toString()), false);
										if (cacheFile != null) {
											FileOutputStream fos = new FileOutputStream(cacheFile);
											ObjectOutputStream oos = new ObjectOutputStream(fos);
											oos.writeObject(quotedStatus);
											oos.close();
											fos.close();
										}
										tweet.quotedStatus = quotedStatus;
										tweet.rawText = url;
									}
								} catch (IOException e) {
									// I/O errors are only logged. A JSONException from the fetched
									// body is not caught here and leaves this method.
									e.printStackTrace();
								} finally {
									// disconnect runs whether or not the request succeeded, and
									// any exception it throws is ignored.
									try {
										httpClient.disconnect();
									} catch (Exception e) {} 
								}
							}
						}
					}
				}
				tweet.source = sb.toString();
			}
		}
		// メディアの処理
		if (status.has("extended_entities")) {
			// Media from extended_entities are kept as an ordered list, separate from the URL map
			// in extras.
			List<StringPair> extEntites = parseMedia(status.getJSONObject("extended_entities"));
			tweet.entities = extEntites;
		}

		// リツイート数を取得
		if(status.has("retweet_count")){
			// The retweet count is stored as a string in locale, and only when it is not "0"; a
			// zero count leaves locale unchanged.
			String reCounter = status.getString("retweet_count");
			if(!"0".equals(reCounter)){
				tweet.locale = reCounter;
			}
		}
		
		// Every user field is read inside this try, so a missing or mistyped user key makes the
		// whole method return null instead of throwing.
		try {
			// User
			tweet.userId = user.getLong("id");
			tweet.displayName = user.getString("name");//name
			tweet.screenName = user.getString("screen_name");//screen name
			tweet.location = user.getString("location");//location
			tweet.description = user.getString("description");//desctiption
			tweet.thumbnailUrl = resizeImageUrl(user.getString("profile_image_url"));//thumbnail url
			tweet.profileUrl = user.getString("url");//profile(blog?)url
			tweet.protectedAccount = user.getBoolean("protected");//protected
			// The counts go into differently named fields: followers into retweetCount, friends
			// into favoriteCount, statuses into replyCount, and geo_enabled into favorited.
			tweet.retweetCount = user.getInt("followers_count");//follower num
			tweet.favoriteCount = user.getInt("friends_count");//follow num
			tweet.replyCount = user.getInt("statuses_count");//tweet num
			tweet.favorited = user.getBoolean("geo_enabled");//geo enabled?
			tweet.verifiedAccount = user.getBoolean("verified");// 公式？
			// org.json's getString returns the text "null" for a JSON null, so these four fields
			// are turned into empty strings instead.
			if("null".equals(tweet.displayName)) tweet.displayName = "";
			if("null".equals(tweet.location)) tweet.location = "";
			if("null".equals(tweet.description)) tweet.description = "";
			if("null".equals(tweet.profileUrl)) tweet.profileUrl = "";
			// description,urlの展開可能URLの処理
			if (user.has("entities")) {
				Map<String,StringTriple> pEntities = parseProfileEntities(user.getJSONObject("entities"));
				tweet.properties = pEntities;
			}
			// データ用
			tweet.iconFileName = toFileSafeName(tweet.thumbnailUrl);
			try {
				// A missing or non-object geo value throws and lands in the catch, which applies
				// the same defaults as a non-point type. mediaCount 1 marks a point, with
				// coordinates stored latitude first.
				JSONObject geo = status.getJSONObject("geo");
				if ("Point".equals(geo.getString("type"))) {
					tweet.mediaCount = 1;// mediacount=1のときポイントデータ
					JSONArray coord = geo.getJSONArray("coordinates");
					tweet.latitude = coord.getDouble(0);//lat
					tweet.longitude = coord.getDouble(1);//lon
				} else {
					tweet.mediaCount = 0;
					tweet.latitude = 0.0;//lat
					tweet.longitude = 0.0;//lon
				}
			} catch (JSONException e) {
				tweet.mediaCount = 0;
				tweet.latitude = 0.0;//lat
				tweet.longitude = 0.0;//lon
			}
			// The retweeted original is parsed recursively with the same quote setting, and the
			// retweeted flag of that embedded copy is cleared.
			if(status.has("retweeted_status")) {
				tweet.retweetedStatus = parseStatusWithQuotes(status.getJSONObject("retweeted_status"), parseQuotes);
				if (tweet.retweetedStatus != null) {
					tweet.retweetedStatus.retweeted = false;
				}
			}
			// Formatting comes last because formatText reads extras and rawText, which are set
			// above.
			tweet.spannedText = formatText(tweet);
		} catch (JSONException e) {
			tweet = null;
		}
		return tweet;
	}

	/**
	 * 要因とエラーメッセージ
	 */
	public static TimelineSpec parseError(int type,String jsonError){
		// Returns a TimelineSpec whose kind is the caller's type and whose label is the error
		// message. If the body is not JSON or lacks the expected key, kind becomes 998 and label
		// keeps its initial value.
		TimelineSpec errorPair = new TimelineSpec();

		// エラーメッセージを処理(JSONエラーメッセージに対応)
		if(TwitterEndpoints.usesApi11()) {
			try {
				JSONObject jsonObj = new JSONObject(jsonError);
				JSONArray errorAry = jsonObj.getJSONArray("errors");
				errorPair.kind = type;
				// とりあえず、[0]のメッセージだけ取得
				errorPair.label = errorAry.getJSONObject(0).getString("message");
			}catch(JSONException e){
				errorPair.kind = 998;
			}
		} else {
			try {
				JSONObject jsonObj = new JSONObject(jsonError);
				errorPair.kind = type;
				errorPair.label = jsonObj.getString("error");
			}catch(JSONException e){
				errorPair.kind = 998;
			}
		}
		

		return errorPair;
	}

	/**
	 * プロフィールアイコンのサイズを設定
	 * @param index 0=24x24, 1=48x48, 2=73x73
	 */
	public static void setSizeIndex(int index) {
		// There is no range check here; only 0, 1 and 2 are valid indexes into imageSuffixes and
		// imageSizes.
		sizeIndex = index;
	}
	
	/**
	 * Read at each status parse, so it must be set before parsing for quotes to be cached.
	 */
	public static void setCacheDir(File dir) {
		cacheDir = dir;
	}
	
	// description など、URL文字列だけが格納されている JSONObject から URL 情報を抽出する
	private static void parseUrls(Map<String, StringTriple> pEntities,
			JSONObject j) throws JSONException {
		// A block without a "urls" array throws to parseProfileEntities. A short URL already in
		// the map keeps its first entry, so on duplicates the profile url block wins over the
		// description.
		JSONArray entityArr = j.getJSONArray("urls");
		int entityLen = entityArr.length();
		for (int i = 0; i < entityLen; i++) {
			JSONObject entity = entityArr.getJSONObject(i);
			String url = entity.getString("url");
			if (!pEntities.containsKey(url)) {
				StringTriple pair = new StringTriple();
				if (!entity.isNull("expanded_url")) {
					pair.first = entity.getString("expanded_url");
				}
				if (!entity.isNull("display_url")) {
					pair.second = entity.getString("display_url");
				}
				pEntities.put(url, pair);
			}
		}
	}
	
	/**
	 * Affects only later formatText calls; Spanned values already built keep their layout.
	 */
	public static void setBreakLines(boolean breakLines) {
		TweetParser.breakLines = breakLines;
	}
	
	/**
	 * UserオブジェクトのdescriptionからSpanned textを作るヘルパー関数(formatTextに似てる)
	 * @param tweet Tweet
	 * @return Spanned text
	 */
	public static Spanned formatDescription(Tweet tweet) {
		// Differs from formatTextWithBreaks in reading description and the profile URL map in
		// properties, and in never converting line breaks.
		Spanned src = null;
		if(tweet.description!=null){
			// NBSPとチルダを変換
			String srcBody = tweet.description;
			srcBody = srcBody.replace("\u00a0", " ");// &nbsp;
			srcBody = srcBody.replace("\u301c", "\uFF5E");// チルダ
			// Without the profile map, every URL is linked as written.
			if (tweet.properties == null) {
				srcBody = TextPatterns.URL_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			} else {
				String keyBody = new String(srcBody);
				// 展開可能URLの処理
				Matcher umatcher = TextPatterns.URL_PATTERN.matcher(keyBody);
				while(umatcher.find()) {
					String usrc = umatcher.group();
					Matcher msurl = TextPatterns.SHORT_URL_PATTERN.matcher(usrc);
					if(msurl.find()) usrc = msurl.group();
					if (tweet.properties.containsKey(usrc)) {
						if (tweet.rawText != null && tweet.rawText.equals(usrc)) {
							// 引用ツイートのURLは消す
							srcBody = srcBody.replace(usrc, "");
							srcBody = srcBody.trim();
						} else {
							StringTriple pair = (StringTriple) tweet.properties.get(usrc);
							if (pair.second == null) {
								String realUrl = pair.first;
								if (realUrl == null) {
									realUrl = usrc;
								}
								Matcher mresurl = shortUrlPattern.matcher(realUrl);
								if (mresurl.find()) {
									srcBody = srcBody.replace(usrc, "<a href=\"#\">"+mresurl.group(2)+mresurl.group(3)+"...</a>");
								} else {
									srcBody = srcBody.replace(usrc, "<a href=\"#\">"+realUrl.replace("http://", "").replace("https://", "")+"</a>");
								}
							} else {
								srcBody = srcBody.replace(usrc, "<a href=\"#\">"+pair.second+"</a>");
							}
						}
					}
				}
			}
			srcBody = TextPatterns.MARKET_LINK_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_SLUG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.HASHTAG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.COORDINATES_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			src = Html.fromHtml(srcBody);// テキストにStyle適応
		} else {
			src = Html.fromHtml("");// テキストにStyle適応
		}
		return src;
	}
	
	
	// 安全なファイル名に変換
	public static String toFileSafeName(String name) {
		return name.replaceAll("[^0-9a-zA-Z.]", "_");
	}

	/**
	 * searchの結果をTweet形式にパース
	 * @param status JSON
	 * @return Tweet
	 * @throws JSONException 
	 */
	public static Tweet parseSearchTweet(JSONObject status) throws JSONException {
		// Search results are flat: author fields sit on the status itself and the reply screen
		// name is "to_user". No quote, geo, retweet or retweet-count data is read, so location is
		// always zeroed.
		Tweet tweet = new Tweet();
		// Status
		tweet.tweetId = status.getLong("id");
		tweet.screenNameLabel = status.getString("text");// text
		tweet.source = tweet.screenNameLabel;
		tweet.sourceLabel = status.getString("source")//投稿に使用されたclientの名前
									.replace("&amp;", "&")
									.replace("&lt;", "<")
									.replace("&gt;", ">")
									.replace("&#39;", "'")
									.replace("\r","").replaceAll("<[^>]+>","");
		tweet.createdAt = parseDate(status.getString("created_at"));//投稿日時
		if (status.isNull("to_user")){
			tweet.lang = null;
		} else {
			tweet.lang = status.getString("to_user");// 返信先スクリーンネーム
		}
		if (status.isNull("in_reply_to_status_id")){
			tweet.replyToId = null;
		} else {
			tweet.replyToId = status.getLong("in_reply_to_status_id");// 返信先ID
		}
		// 展開可能URLの処理
		if (status.has("entities")) {
			Map<String,StringTriple> entities = parseEntities(status.getJSONObject("entities"));
			tweet.extras = entities;
			if(tweet.screenNameLabel!=null){
				// Builds source the same way as parseStatusWithQuotes, but without quote
				// detection.
				StringBuffer sb = new StringBuffer(tweet.screenNameLabel);
				for (String url : entities.keySet()) {
					StringTriple pair = (StringTriple) entities.get(url);
					sb.append(pair.second).append(pair.first);
				}
				tweet.source = sb.toString();
			}
		}
		// メディアの処理
		if (status.has("extended_entities")) {
			List<StringPair> extEntites = parseMedia(status.getJSONObject("extended_entities"));
			tweet.entities = extEntites;
		}
		// User
		tweet.userId = status.getLong("from_user_id");
		tweet.screenName = status.getString("from_user");//screen name
		tweet.displayName = status.getString("from_user_name");//name
		tweet.thumbnailUrl = resizeImageUrl(status.getString("profile_image_url"));//thumbnail url
		// データ用
		tweet.iconFileName = toFileSafeName(tweet.thumbnailUrl);
		tweet.mediaCount = 0;// mediacount=1のときポイントデータ
		tweet.latitude = 0.0;//lat
		tweet.longitude = 0.0;//lon

		tweet.spannedText = formatText(tweet);
		return tweet;
	}
	
	/**
	 * Percent-encodes the URL with Uri.encode, which keeps ':', '/', '_' and unreserved characters
	 * such as '.', so the suffixes survive. It then swaps any size suffix for the selected one:
	 * "pic_normal.png" with index 2 becomes "pic_bigger.png".
	 */
	private static String resizeImageUrl(String iconUrl) {
		String suffix = imageSuffixes[sizeIndex];
		iconUrl = Uri.encode(iconUrl, ":/_");
		iconUrl = iconUrl.replace("_normal.", suffix);
		iconUrl = iconUrl.replace("_mini.", suffix);
		iconUrl = iconUrl.replace("_bigger.", suffix);
		return iconUrl;
	}
	
	/**
	 * Applies the same link wrapping as formatText, without entity expansion or quote removal, and
	 * then drops the spans. The result has HTML entities decoded and breaks kept as newlines, or
	 * is empty when the text is null.
	 */
	public static String formatPlainText(Tweet tweet) {
		String plain = "";
		if(tweet.screenNameLabel!=null){
			String srcBody = tweet.screenNameLabel;
			srcBody = srcBody.replace("\u00a0", " ");// &nbsp;
			srcBody = srcBody.replace("\u301c", "\uFF5E");// チルダ
			srcBody = TextPatterns.URL_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MARKET_LINK_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_SLUG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.MENTION_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.HASHTAG_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = TextPatterns.COORDINATES_PATTERN.matcher(srcBody).replaceAll("<a href=\"#\">$0</a>");
			srcBody = srcBody.replaceAll("(\r|\n|\r\n)", "<br />");// 改行
			Spanned src = Html.fromHtml(srcBody);
			plain = src.toString();
		}

		return plain;
	}

	/**
	 * Parses a user object whose latest status is nested under "status". The status part is best
	 * effort: any exception there, including a missing "status", keeps the fields already set and
	 * zeroes the location.
	 */
	public static Tweet parseStatusUser(JSONObject status) throws JSONException {
		Tweet tweet = new Tweet();
		// Errors in this block are caught; errors in the user fields after it propagate to the
		// caller.
		try {
			JSONObject ustatus = status.getJSONObject("status");
			// Status
			tweet.tweetId = ustatus.getLong("id");
			tweet.screenNameLabel = ustatus.getString("text");// text
			tweet.source = tweet.screenNameLabel;
			tweet.sourceLabel = ustatus.getString("source")//投稿に使用されたclientの名前
										.replace("&amp;", "&")
										.replace("&lt;", "<")
										.replace("&gt;", ">")
										.replace("&#39;", "'")
										.replace("\r","").replaceAll("<[^>]+>","");
			tweet.retweeted = ustatus.getBoolean("favorited");
			tweet.createdAt = parseDate(ustatus.getString("created_at"));//投稿日時
			// 展開可能URLの処理
			if (ustatus.has("entities")) {
				Map<String,StringTriple> entities = parseEntities(ustatus.getJSONObject("entities"));
				tweet.extras = entities;
				if(tweet.screenNameLabel!=null){
					StringBuffer sb = new StringBuffer(tweet.screenNameLabel);
					for (String url : entities.keySet()) {
						StringTriple pair = (StringTriple) entities.get(url);
						sb.append(pair.second).append(pair.first);
					}
					tweet.source = sb.toString();
				}
			}

			// メディアの処理
			if (ustatus.has("extended_entities")) {
				List<StringPair> extEntites = parseMedia(ustatus.getJSONObject("extended_entities"));
				tweet.entities = extEntites;
			}
			// リツイート数を取得
			if(ustatus.has("retweet_count")){
				String reCounter = ustatus.getString("retweet_count");
				if(!"0".equals(reCounter)) {
					tweet.locale = reCounter;
				}
			}
			if (ustatus.isNull("in_reply_to_screen_name")){
				tweet.lang = null;
			} else {
				tweet.lang = ustatus.getString("in_reply_to_screen_name");// 返信先スクリーンネーム
			}
			if (ustatus.isNull("in_reply_to_status_id")){
				tweet.replyToId = null;
			} else {
				tweet.replyToId = ustatus.getLong("in_reply_to_status_id");// 返信先ID
			}
			try {
				JSONObject geo = ustatus.getJSONObject("geo");
				if ("Point".equals(geo.getString("type"))) {
					tweet.mediaCount = 1;// mediacount=1のときポイントデータ
					JSONArray coord = geo.getJSONArray("coordinates");
					tweet.latitude = coord.getDouble(0);//lat
					tweet.longitude = coord.getDouble(1);//lon
				} else {
					tweet.mediaCount = 0;
					tweet.latitude = 0.0;//lat
					tweet.longitude = 0.0;//lon
				}
			} catch (JSONException e) {
				tweet.mediaCount = 0;
				tweet.latitude = 0.0;//lat
				tweet.longitude = 0.0;//lon
			}
		} catch (Exception e) {
			tweet.mediaCount = 0;
			tweet.latitude = 0.0;//lat
			tweet.longitude = 0.0;//lon
		}
		// Here the user fields come from the top-level object, not from a nested "user".
		tweet.userId = status.getLong("id");
		tweet.displayName = status.getString("name");//name
		tweet.screenName = status.getString("screen_name");//screen name
		tweet.location = status.getString("location");//location
		tweet.description = status.getString("description");//desctiption
		tweet.thumbnailUrl = resizeImageUrl(status.getString("profile_image_url"));//thumbnail url
		tweet.profileUrl = status.getString("url");//profile(blog?)url
		tweet.protectedAccount = status.getBoolean("protected");//protected
		tweet.retweetCount = status.getInt("followers_count");//follower num
		tweet.favoriteCount = status.getInt("friends_count");//follow num
		tweet.replyCount = status.getInt("statuses_count");//tweet num
		tweet.favorited = status.getBoolean("geo_enabled");//geo enabled?
		tweet.verifiedAccount = status.getBoolean("verified");// 公式？
		if("null".equals(tweet.displayName)) tweet.displayName = "";
		if("null".equals(tweet.location)) tweet.location = "";
		if("null".equals(tweet.description)) tweet.description = "";
		if("null".equals(tweet.profileUrl)) tweet.profileUrl = "";
		// description,urlの展開可能URLの処理
		if (status.has("entities")) {
			Map<String,StringTriple> pEntities = parseProfileEntities(status.getJSONObject("entities"));
			tweet.properties = pEntities;
		}
		// データ用
		tweet.iconFileName = toFileSafeName(tweet.thumbnailUrl);

		tweet.spannedText = formatText(tweet);
		return tweet;
	}

	/**
	 * DMをTweet形式にパース
	 * @param directMessage JSON
	 * @return Tweet
	 * @throws JSONException 
	 */
	public static Tweet parseDirectMessage(JSONObject directMessage) throws JSONException {
		// Author fields come from "sender". parseSentDirectMessage is the same except that it
		// reads "recipient", so the Tweet describes the other party.
		JSONObject status=null;
		status = directMessage.getJSONObject("sender");
		// Status
		Tweet tweet = new Tweet();
		tweet.tweetId = directMessage.getLong("id");
		tweet.screenNameLabel = directMessage.getString("text");// text
		tweet.source = tweet.screenNameLabel;
		tweet.createdAt = parseDate(directMessage.getString("created_at"));//投稿日時
		// 展開可能URLの処理
		if (directMessage.has("entities")) {
			Map<String, StringTriple> entities = parseEntities(directMessage.getJSONObject("entities"));
			tweet.extras = entities;
			if(tweet.screenNameLabel!=null){
				StringBuffer sb = new StringBuffer(tweet.screenNameLabel);
				for (Iterator<String> it = entities.keySet().iterator(); it.hasNext();) {
					StringTriple pair = (StringTriple) entities.get(it.next());
					sb.append(pair.second).append(pair.first);
				}
				tweet.source = sb.toString();
			}
		}

		// メディアの処理
		if (directMessage.has("extended_entities")) {
			List<StringPair> extEntites = parseMedia(directMessage.getJSONObject("extended_entities"));
			tweet.entities = extEntites;
		}
		// リツイート数を取得
		if(directMessage.has("retweet_count")){
			String reCounter = directMessage.getString("retweet_count");
			if(!"0".equals(reCounter)) {
				tweet.locale = reCounter;
			}
		}
		// User
		tweet.userId = status.getLong("id");
		tweet.displayName = status.getString("name");//name
		tweet.screenName = status.getString("screen_name");//screen name
		tweet.location = status.getString("location");//location
		tweet.description = status.getString("description");//desctiption
		tweet.thumbnailUrl = resizeImageUrl(status.getString("profile_image_url"));//thumbnail url
		tweet.profileUrl = status.getString("url");//profile(blog?)url
		tweet.protectedAccount = status.getBoolean("protected");//protected
		tweet.retweetCount = status.getInt("followers_count");//follower num
		tweet.favoriteCount = status.getInt("friends_count");//follow num
		tweet.replyCount = status.getInt("statuses_count");//tweet num
		tweet.favorited = status.getBoolean("geo_enabled");//geo enabled?
		tweet.verifiedAccount = status.getBoolean("verified");// 公式？
		if("null".equals(tweet.displayName)) tweet.displayName = "";
		if("null".equals(tweet.location)) tweet.location = "";
		if("null".equals(tweet.description)) tweet.description = "";
		if("null".equals(tweet.profileUrl)) tweet.profileUrl = "";
		// description,urlの展開可能URLの処理
		if (status.has("entities")) {
			Map<String, StringTriple> pEntities = parseProfileEntities(status.getJSONObject("entities"));
			tweet.properties = pEntities;
		}
		// データ用
		tweet.iconFileName = toFileSafeName(tweet.thumbnailUrl);
		// Messages carry no geo data here, so location is always zeroed.
		tweet.mediaCount = 0;// mediacount=1のときポイントデータ
		tweet.latitude = 0.0;//lat
		tweet.longitude = 0.0;//lon

		tweet.spannedText = formatText(tweet);
		return tweet;
	}
	
	public static Tweet parseSentDirectMessage(JSONObject directMessage) throws JSONException {
		JSONObject status=null;
		// For sent messages, the user fields describe the recipient.
		status = directMessage.getJSONObject("recipient");
		// Status
		Tweet tweet = new Tweet();
		tweet.tweetId = directMessage.getLong("id");
		tweet.screenNameLabel = directMessage.getString("text");// text
		tweet.source = tweet.screenNameLabel;
		tweet.createdAt = parseDate(directMessage.getString("created_at"));//投稿日時
		// 展開可能URLの処理
		if (directMessage.has("entities")) {
			Map<String, StringTriple> entities = parseEntities(directMessage.getJSONObject("entities"));
			tweet.extras = entities;
			if(tweet.screenNameLabel!=null){
				StringBuffer sb = new StringBuffer(tweet.screenNameLabel);
				for (Iterator<String> it = entities.keySet().iterator(); it.hasNext();) {
					StringTriple pair = (StringTriple) entities.get(it.next());
					sb.append(pair.second).append(pair.first);
				}
				tweet.source = sb.toString();
			}
		}

		// メディアの処理
		if (directMessage.has("extended_entities")) {
			List<StringPair> extEntites = parseMedia(directMessage.getJSONObject("extended_entities"));
			tweet.entities = extEntites;
		}
		// リツイート数を取得
		if(directMessage.has("retweet_count")){
			String reCounter = directMessage.getString("retweet_count");
			if(!"0".equals(reCounter)) {
				tweet.locale = reCounter;
			}
		}
		// User
		tweet.userId = status.getLong("id");
		tweet.displayName = status.getString("name");//name
		tweet.screenName = status.getString("screen_name");//screen name
		tweet.location = status.getString("location");//location
		tweet.description = status.getString("description");//desctiption
		tweet.thumbnailUrl = resizeImageUrl(status.getString("profile_image_url"));//thumbnail url
		tweet.profileUrl = status.getString("url");//profile(blog?)url
		tweet.protectedAccount = status.getBoolean("protected");//protected
		tweet.retweetCount = status.getInt("followers_count");//follower num
		tweet.favoriteCount = status.getInt("friends_count");//follow num
		tweet.replyCount = status.getInt("statuses_count");//tweet num
		tweet.favorited = status.getBoolean("geo_enabled");//geo enabled?
		tweet.verifiedAccount = status.getBoolean("verified");// 公式？
		if("null".equals(tweet.displayName)) tweet.displayName = "";
		if("null".equals(tweet.location)) tweet.location = "";
		if("null".equals(tweet.description)) tweet.description = "";
		if("null".equals(tweet.profileUrl)) tweet.profileUrl = "";
		// description,urlの展開可能URLの処理
		if (status.has("entities")) {
			Map<String, StringTriple> pEntities = parseProfileEntities(status.getJSONObject("entities"));
			tweet.properties = pEntities;
		}
		// データ用
		tweet.iconFileName = toFileSafeName(tweet.thumbnailUrl);
		tweet.mediaCount = 0;// mediacount=1のときポイントデータ
		tweet.latitude = 0.0;//lat
		tweet.longitude = 0.0;//lon

		tweet.spannedText = formatText(tweet);
		return tweet;
	}

	/**
	 * SavedSearchをパースする(JSON)
	 */
	public static SavedSearch parseSavedSearch(JSONObject j) throws JSONException {
		// The JSON "name" goes into query and "query" into name. The raw created_at string is kept
		// in url alongside the parsed time.
		SavedSearch s = new SavedSearch();
		s.id = j.getLong("id");
		s.query = j.getString("name");
		s.name = j.getString("query");
		String createdAt = j.getString("created_at");
		s.url = createdAt;
		s.createdAt = TweetParser.parseDate(createdAt);
		return s;
	}
	
	public static TwitterList parseUserList(JSONObject j) throws JSONException {
		TwitterList list = new TwitterList();
		JSONObject user = j.getJSONObject("user");
		list.id = j.getLong("id");
		list.name = j.getString("name");
		list.fullName = j.getString("full_name");
		list.slug = j.getString("slug");
		list.description = j.getString("description");
		list.subscriberCount = j.getInt("subscriber_count");
		list.memberCount = j.getInt("member_count");
		list.uri = j.getString("uri");
		// Any mode other than "public" or "private" leaves list.mode at its default.
		if("public".equals(j.getString("mode"))) {
			list.mode = modePublic;
		} else if("private".equals(j.getString("mode"))) {
			list.mode = modePrivate;
		}
		list.userId = user.getLong("id");
		list.userName = user.getString("name");
		list.screenName = user.getString("screen_name");
		// The icon URL uses the current size index, and the file name is derived from that resized
		// URL.
		list.profileImageUrl = resizeImageUrl(user.getString("profile_image_url"));
		list.iconFileName = toFileSafeName(list.profileImageUrl);
		return list;
	}
	
	public static Trend parseTrend(JSONObject t) throws JSONException {
		Trend trend = new Trend();

		// The one-argument URLDecoder.decode turns percent escapes into characters with the
		// platform default charset and '+' into a space.
		trend.name = URLDecoder.decode(t.getString("name"));
		trend.query = URLDecoder.decode(t.getString("query"));

		return trend;
	}
	
	public static Location2 parseTrendLocation(JSONObject t) throws JSONException {
		Location2 l = new Location2();

		l.fullName = t.getString("name");
		l.shortName = t.getString("country");
		// woeid is read with getString, so a numeric JSON value comes back as its text form.
		l.code = t.getString("woeid");

		return l;
	}
	
    // status JSON から展開可能 URL を抽出する
    private static Map<String,StringTriple> parseEntities(JSONObject jsonEntity) {
    	// Maps each short URL to a StringTriple of expanded URL (first), display URL (second) and,
    	// for media, media URL (third). "urls" entries are read before "media", and a key seen
    	// twice keeps its first entry. A JSONException stops reading and returns what was
    	// collected; a null argument gives an empty map.
    	Map<String,StringTriple> entities = new HashMap<String,StringTriple>();
    	if(jsonEntity!=null){
    		try {
    			// url
    			if (jsonEntity.has("urls")) {
    				JSONArray entityArr = jsonEntity.getJSONArray("urls");
    				int entityLen = entityArr.length();
    				for (int i = 0; i < entityLen; i++) {
    					JSONObject entity = entityArr.getJSONObject(i);
    					String url = entity.getString("url");
    					if (!entities.containsKey(url)) {
    						StringTriple pair = new StringTriple();
    						if (!entity.isNull("expanded_url")) {
    							pair.first = entity.getString("expanded_url");
    						}
    						if (!entity.isNull("display_url")) {
    							pair.second = entity.getString("display_url");
    						}
    						entities.put(url, pair);
    					}
    				}
    			}
    			// media
    			if (jsonEntity.has("media")) {
    				JSONArray entityArr = jsonEntity.getJSONArray("media");
    				int entityLen = entityArr.length();
    				for (int i = 0; i < entityLen; i++) {
    					JSONObject entity = entityArr.getJSONObject(i);
    					String url = entity.getString("url");
    					if (!entities.containsKey(url)) {
    						StringTriple pair = new StringTriple();
    						if (!entity.isNull("media_url")) {
    							pair.third = entity.getString("media_url");
    						}
    						if (!entity.isNull("expanded_url")) {
    							pair.first = entity.getString("expanded_url");
    						}
    						if (!entity.isNull("display_url")) {
    							pair.second = entity.getString("display_url");
    						}
    						entities.put(url, pair);
    					}
    				}
    			}
    		} catch (JSONException ex) {
    		}
    	}
    	return entities;
    }

    // user JSON から展開可能 URL を抽出する
    private static Map<String, StringTriple> parseProfileEntities(JSONObject jsonEntity) {
    	// Merges the URL entities of the profile "url" block and then the "description" block into
    	// one map. An error in either block stops processing but keeps the entries already added.
    	Map<String, StringTriple> pEntities = new HashMap<String, StringTriple>();
    	if(jsonEntity!=null){
    		try {
    			// url
    			if (jsonEntity.has("url")) {
    				parseUrls(pEntities, jsonEntity.getJSONObject("url"));
    			}
    			// description
    			if (jsonEntity.has("description")) {
    				parseUrls(pEntities, jsonEntity.getJSONObject("description"));
    			}
    		} catch (JSONException ex) {
    		}
    	}
    	return pEntities;
    }

    // status JSON から media URL を抽出する
    private static List<StringPair> parseMedia(JSONObject jsonEntity) {
    	// Returns one StringPair per media item in array order, with the type in second,
    	// defaulting to "photo", and a URL in first. Animated GIFs take the URL of the first video
    	// variant; other types get no URL. A JSONException returns the items added so far.
    	List<StringPair> pEntities = new ArrayList<StringPair>();
		if(jsonEntity!=null){
    		try {
    			// media
    			if (jsonEntity.has("media")) {
    				JSONArray entityArr = jsonEntity.getJSONArray("media");
    				int entityLen = entityArr.length();
    				for (int i = 0; i < entityLen; i++) {
    					JSONObject entity = entityArr.getJSONObject(i);
    					StringPair pair = new StringPair();
    					if (!entity.isNull("type")) {
    						pair.second = entity.getString("type");
    					} else {
    						pair.second = "photo";
    					}
    					if(pair.second.equals("photo")){
	    					if (!entity.isNull("media_url")) {
	    						pair.first = entity.getString("media_url");
	    					} else if (!entity.isNull("media_url_https")) {
	    						pair.first = entity.getString("media_url_https");
	    					}
	    					// Photos take media_url, or media_url_https when the first is null,
	    					// with ":large" appended to request that image size.
	    					pair.first += ":large";
    					}else if(pair.second.equals("animated_gif")){
	    					pair.first = entity.getJSONObject("video_info").getJSONArray("variants").getJSONObject(0).getString("url");
    					}
    					pEntities.add(pair);
    				}
    			}
    		} catch (JSONException ex) {
    		}
    	}
    	return pEntities;
    }

	
	/**
	 * The class holds no instance state; every member is static.
	 */
	public TweetParser() {
	}
}
