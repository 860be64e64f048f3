package jp.r246.twicca.net;

/**
 * Twitter API の URL を組み立てるクラス。
 * 
 */
public final class TwitterEndpoints {

	/** URL スキーム */
	private static String scheme = "https";

	/** メインドメイン(デフォルトはapi.twitter.com) */
	private static String apiDomain = "api.twitter.com";

	/** API v1.1 を使用するかどうか */
	private static boolean useApi11 = false;

	public static String updateWithMediaUrl() {
		if (!useApi11) {
			return "https://upload.twitter.com/" + apiVersion()
					+ "/statuses/update_with_media.json";
		} else {
			return buildUrl("statuses/update_with_media");
		}
	}

	/**
	 * OAuth URLs hard-code https and carry neither a version segment nor .json.
	 */
	public static String accessTokenUrl() {
		return "https://" + apiDomain + "/oauth/access_token";
	}

	public static String authorizeUrl() {
		return "https://" + apiDomain + "/oauth/authorize";
	}

	public static String requestTokenUrl() {
		return "https://" + apiDomain + "/oauth/request_token";
	}

	public static String searchUrl() {
		// Version 1 search uses its own host with no version segment; only the scheme is shared.
		if (!useApi11) {
			return scheme + "://search.twitter.com/search.json";
		} else {
			return buildUrl("search/tweets");
		}
	}

	private static String apiVersion() {
		// "1" by default, "1.1" after useApi11(true).
		return useApi11 ? "1.1" : "1";
	}

	private static String buildUrl(final String apiName) {
		return scheme + "://" + apiDomain + "/"
				+ apiVersion() + "/" + apiName + ".json";
	}

	public static String newDirectMessageUrl() {
		return buildUrl("direct_messages/new");
	}

	public static String weeklyTrendsUrl() {
		return buildUrl("trends/weekly");
	}

	public static String dailyTrendsUrl() {
		return buildUrl("trends/daily");
	}

	public static String userTimelineUrl() {
		return buildUrl("statuses/user_timeline");
	}

	public static String statusShowUrl(final long statusId) {
		// The id becomes the last path segment before .json, e.g. 42 gives
		// .../statuses/show/42.json.
		return buildUrl("statuses/show/" + String.valueOf(statusId));
	}

	public static String statusDestroyUrl(final long statusId) {
		return buildUrl("statuses/destroy/" + String.valueOf(statusId));
	}

	public static String statusUpdateUrl() {
		return buildUrl("statuses/update");
	}

	public static String favoritesUrl() {
		// Version 1.1 gets favorites/list and version 1 plain favorites; saved searches and lists
		// switch the same way.
		if (!useApi11) {
			return buildUrl("favorites");
		} else {
			return buildUrl("favorites/list");
		}
	}

	public static String favoriteCreateUrl(final long statusId) {
		return buildUrl("favorites/create/" + String.valueOf(statusId));
	}

	public static String favoriteDestroyUrl(final long statusId) {
		return buildUrl("favorites/destroy/" + String.valueOf(statusId));
	}

	/**
	 * Same path as favoriteCreateUrl, without the id segment.
	 */
	public static String favoritesCreateUrl() {
		return buildUrl("favorites/create");
	}

	public static String favoritesDestroyUrl() {
		return buildUrl("favorites/destroy");
	}

	public static void useApi11(final boolean flag) {
		// Affects every URL built after this call, from any thread.
		TwitterEndpoints.useApi11 = flag;
	}

	public static boolean usesApi11() {
		return useApi11;
	}

	public static String profileUpdateUrl() {
		return buildUrl("account/update_profile");
	}

	public static String homeTimelineUrl() {
		return buildUrl("statuses/home_timeline");
	}

	public static String verifyCredentialsUrl() {
		return buildUrl("account/verify_credentials");
	}

	public static String profileImageUpdateUrl() {
		return buildUrl("account/update_profile_image");
	}

	public static String searchUsersUrl() {
		return buildUrl("users/search");
	}

	public static String showUserUrl() {
		return buildUrl("users/show");
	}

	public static String updateFriendshipUrl() {
		return buildUrl("friendships/update");
	}

	public static String destroyFriendshipUrl() {
		return buildUrl("friendships/destroy");
	}

	public static String lookupUsersUrl() {
		return buildUrl("users/lookup");
	}

	public static String showFriendshipUrl() {
		return buildUrl("friendships/show");
	}

	public static String savedSearchDestroyUrl(final long searchId) {
		return buildUrl("saved_searches/destroy/" + String.valueOf(searchId));
	}

	public static String savedSearchesUrl() {
		if (!useApi11) {
			return buildUrl("saved_searches");
		} else {
			return buildUrl("saved_searches/list");
		}
	}

	public static String availableTrendsUrl() {
		return buildUrl("trends/available");
	}

	public static String placeTrendsUrl() {
		return buildUrl("trends/place");
	}

	public static String blocksListUrl() {
		return buildUrl("blocks/list");
	}

	public static String blockCreateUrl() {
		return buildUrl("blocks/create");
	}

	public static String blockDestroyUrl() {
		return buildUrl("blocks/destroy");
	}

	public static String reportSpamUrl() {
		// Version 1.1 nests report_spam under users/.
		if (!useApi11) {
			return buildUrl("report_spam");
		} else {
			return buildUrl("users/report_spam");
		}
	}

	public static String savedSearchCreateUrl() {
		return buildUrl("saved_searches/create");
	}

	public static String directMessageDestroyUrl(final long messageId) {
		return buildUrl("direct_messages/destroy/" + String.valueOf(messageId));
	}

	public static String directMessagesUrl() {
		return buildUrl("direct_messages");
	}

	public static String mentionsUrl() {
		// Version 1 uses statuses/mentions, while 1.1 uses statuses/mentions_timeline.
		if (!useApi11) {
			return buildUrl("statuses/mentions");
		} else {
			return buildUrl("statuses/mentions_timeline");
		}
	}

	public static String sentDirectMessagesUrl() {
		return buildUrl("direct_messages/sent");
	}

	public static String followerIdsUrl() {
		// Follower and friend id lists keep the same path under both versions; only the version
		// segment changes.
		return buildUrl("followers/ids");
	}

	public static String friendIdsUrl() {
		return buildUrl("friends/ids");
	}

	public static String retweetedToMeUrl() {
		// Same path under either version.
		return buildUrl("statuses/retweeted_to_me");
	}

	public static String retweetedByMeUrl() {
		return buildUrl("statuses/retweeted_by_me");
	}

	public static String directMessagesDestroyUrl() {
		return buildUrl("direct_messages/destroy");
	}

	public static String retweetsOfMeUrl() {
		return buildUrl("statuses/retweets_of_me");
	}

	/**
	 * Twitter Lists 関連URL
	 */
	public static String listSubscriberShowUrl() {
		return buildUrl("lists/subscribers/show");
	}

	public static String listStatusesUrl() {
		return buildUrl("lists/statuses");
	}

	public static String listsUrl() {
		if (!useApi11) {
			return buildUrl("lists");
		} else {
			return buildUrl("lists/list");
		}
	}

	public static String listSubscriptionsUrl() {
		return buildUrl("lists/subscriptions");
	}

	public static String listShowUrl() {
		return buildUrl("lists/show");
	}

	public static String listMembersUrl() {
		return buildUrl("lists/members");
	}

	public static String listMembersDestroyUrl() {
		// Version 1.1 targets destroy_all instead of destroy.
		if (!useApi11) {
			return buildUrl("lists/members/destroy");
		} else {
			return buildUrl("lists/members/destroy_all");
		}
	}

	public static String listMemberCreateUrl() {
		return buildUrl("lists/members/create");
	}

	public static String listMembershipsUrl() {
		return buildUrl("lists/memberships");
	}

	public static String listSubscribersUrl() {
		return buildUrl("lists/subscribers");
	}

	public static String listSubscriberCreateUrl() {
		return buildUrl("lists/subscribers/create");
	}

	public static String listSubscriberDestroyUrl() {
		return buildUrl("lists/subscribers/destroy");
	}

	public static String listCreateUrl() {
		return buildUrl("lists/create");
	}

	public static String listUpdateUrl() {
		return buildUrl("lists/update");
	}

	public static String listDestroyUrl() {
		return buildUrl("lists/destroy");
	}

	public static String blockingUrl() {
		return buildUrl("blocks/blocking");
	}

	public static String retweetUrl(final long statusId) {
		return buildUrl("statuses/retweet/" + String.valueOf(statusId));
	}

	public static String retweetersUrl(final long statusId) {
		// The id sits in a different place per version: statuses/42/retweeted_by under 1,
		// statuses/retweets/42 under 1.1.
		if (!useApi11) {
			return buildUrl("statuses/" + String.valueOf(statusId)
					+ "/retweeted_by");
		} else {
			return buildUrl("statuses/retweets/" + String.valueOf(statusId));
		}
	}

	public static String trendsUrl(final String woeid) {
		// woeid is inserted as given, e.g. "1" gives .../trends/1.json.
		return buildUrl("trends/" + woeid);
	}

	public static String friendshipCreateUrl() {
		return buildUrl("friendships/create");
	}
}
