/*
 * Turns an incoming Twitter web link, received as a VIEW intent or an NFC NDEF tag, into a launch
 * of the matching screen of the app, then finishes itself. onStart first normalises the URI by
 * removing "#!/". It then tries three sources in order: query parameters, the fragment, and the
 * path. The path is matched against the static patterns in a fixed order. The first match starts
 * its activity with extras such as the screen name, status id or list slug. Anything unmatched, or
 * any other action, opens Home.
 */
package jp.r246.twicca.fook;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.favorites.Favorites;
import jp.r246.twicca.friendships.Followers;
import jp.r246.twicca.friendships.Following;
import jp.r246.twicca.lists.members.ListMembers;
import jp.r246.twicca.lists.memberships.ListMemberships;
import jp.r246.twicca.lists.statuses.ListTimeline;
import jp.r246.twicca.lists.subscribers.ListSubscribers;
import jp.r246.twicca.lists.subscriptions.ListSubscriptions;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.preview.image.PicTwitterPreviewer;
import jp.r246.twicca.retweets.RetweetsByOthersTimeline;
import jp.r246.twicca.retweets.RetweetsByYouTimeline;
import jp.r246.twicca.retweets.YourTweetsRetweetedTimeline;
import jp.r246.twicca.search.SearchTimeline;
import jp.r246.twicca.statuses.Send;
import jp.r246.twicca.statuses.Status;
import jp.r246.twicca.timelines.Home;
import jp.r246.twicca.users.UserTimeline;
import jp.r246.twicca.webintents.IntentFavorite;
import jp.r246.twicca.webintents.IntentRetweet;

public class TwitterFook extends BaseActivity {

    /**
     * Each pattern is anchored with ^ and \z, so the whole path must match, not just a part of it.
     * Most allow one optional trailing slash. Group 1 is the screen name, which is limited to
     * ASCII letters, digits and underscore.
     */
    public static Pattern userPattern;
    public static Pattern followingPattern;
    public static Pattern followersPattern;
    public static Pattern listsPattern;
    public static Pattern listMembershipsPattern;
    public static Pattern listMembersPattern;
    public static Pattern listSubscribersPattern;
    public static Pattern listTimelinePattern;
    public static Pattern favoritesPattern;
    public static Pattern statusPattern;
    public static Pattern retweetsByOthersPattern;
    public static Pattern retweetsByYouPattern;
    public static Pattern yourTweetsRetweetedPattern;
    public static Pattern photoPattern;
    public static Pattern searchPattern;
    public static Pattern fragmentSearchPattern;
    public static Pattern fragmentSavedSearchPattern;

    static {
        userPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/?\\z");
        followingPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/following/?\\z");
        followersPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/followers/?\\z");
        listsPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/lists/?\\z");
        listMembershipsPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/lists/memberships/?\\z");
        // The slug group is greedy and may span slashes, so "/foo/a/b/members" yields screen name
        // "foo" and slug "a/b".
        listMembersPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/(.+)/members/?\\z");
        listSubscribersPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/(.+)/subscribers/?\\z");
        // This pattern matches any path of two or more segments, including "/foo/following" or
        // "/foo/status/1". It is therefore only safe as the last check. Greedy ".+" also keeps a
        // trailing slash, so "/foo/bar/" gives slug "bar/".
        listTimelinePattern = Pattern.compile("^/([0-9a-zA-Z_]+)/(.+)/?\\z");
        favoritesPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/favorites/?\\z");
        // Accepts both "status" and "statuses". Group 2 is the numeric id, which is later parsed
        // as a long.
        statusPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/status(?:es)?/([0-9]+)/?\\z");
        retweetsByOthersPattern = Pattern.compile("^/retweets_by_others/?\\z");
        retweetsByYouPattern = Pattern.compile("^/retweets/?\\z");
        yourTweetsRetweetedPattern = Pattern.compile("^/retweeted_of_mine/?\\z");
        photoPattern = Pattern.compile("^/([0-9a-zA-Z_]+)/status(?:es)?/([0-9]+)/photo/([0-9]+)/?\\z");
        // The optional "realtime/" or "timeline/" step is dropped from the keyword, so
        // "/search/realtime/android" gives "android". Everything after it, slashes included,
        // becomes the keyword.
        searchPattern = Pattern.compile("^/search/(?:realtime/|timeline/)?(.+)\\z");
        // These two patterns run on the fragment rather than the path. The first takes the raw
        // text after "q=" up to the end, so later "&" parameters stay in the keyword.
        fragmentSearchPattern =  Pattern.compile("^(?:!/)?(?:saved-)?search\\?q=(.+)$");
        fragmentSavedSearchPattern =  Pattern.compile("^!/(?:saved-)?search/(?:realtime/|timeline/)?(.+)$");
    }

    /**
     * Routing happens here on every start, and every branch calls finish(), so this activity only
     * forwards and never shows its own screen. Each successful branch returns at once, so the
     * order of the checks decides which screen wins.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Uri uri = Uri.parse(intent.getData().toString().replace("#!/", ""));
            // The query is taken still encoded and split before decoding, so a "%26" inside a
            // value stays part of that value instead of starting a new pair.
            String query = uri.getEncodedQuery();
            String path = uri.getPath();
            String fragment = uri.getFragment();
            if (query != null) {
                HashMap<String, String> queries = new HashMap<String, String>();
                // split on '&' but not on an escaped "&amp"
                String[] queryPairs = query.split("&(?!amp)");
                for (String queryPair: queryPairs) {
                    // Only pairs with exactly one "=" are kept. "a=b=c" and a bare "flag" are
                    // dropped. A repeated key keeps its last value, because HashMap.put
                    // overwrites.
                    String[] parts = queryPair.split("=");
                    if (parts.length == 2) {
                        queries.put(URLDecoder.decode(parts[0]), URLDecoder.decode(parts[1]));
                    }
                }

                // These are prefix checks on the path. The user, favorite and retweet routes fire
                // only when their required key is present. Otherwise control falls through to the
                // share, status and q checks below.
                if (path != null) {
                    if (path.startsWith("/intent/user") && queries.containsKey("screen_name")) {
                        String userScreenName = queries.get("screen_name");
                        Intent i = new Intent(this, UserTimeline.class);
                        i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                        startActivity(i);
                        finish();
                        return;
                    } else if (path.startsWith("/intent/favorite") && queries.containsKey("tweet_id")) {
                        Intent i = new Intent(this, IntentFavorite.class);
                        // tweet_id must be a decimal long. Long.parseLong throws
                        // NumberFormatException for anything else, and that exception propagates
                        // out of onStart.
                        i.putExtra("jp.r246.twicca.STATUS_ID", Long.parseLong(queries.get("tweet_id")));
                        startActivity(i);
                        finish();
                        return;
                    } else if (path.startsWith("/intent/retweet") && queries.containsKey("tweet_id")) {
                        Intent i = new Intent(this, IntentRetweet.class);
                        i.putExtra("jp.r246.twicca.STATUS_ID", Long.parseLong(queries.get("tweet_id")));
                        startActivity(i);
                        finish();
                        return;
                    } else if (path.startsWith("/intent/tweet")) {
                        StringBuffer tweet = new StringBuffer();
                        if (queries.containsKey("text")) {
                            tweet.append(" ").append(queries.get("text"));
                        }
                        if (queries.containsKey("url")) {
                            tweet.append(" ").append(queries.get("url"));
                        }
                        if (queries.containsKey("hashtags")) {
                            // Hashtags are comma separated. Each one is trimmed, and entries left
                            // empty after trimming add nothing.
                            List<String> hashtags = Arrays.asList(queries.get("hashtags").split(","));
                            for (String hashtag: hashtags) {
                                if (hashtag != null) {
                                    hashtag = hashtag.trim();
                                    if (hashtag.length() > 0) {
                                        tweet.append(" #").append(hashtag);
                                    }
                                }
                            }
                        }
                        if (queries.containsKey("via")) {
                            tweet.append(" via @").append(queries.get("via"));
                        }

                        Intent i = new Intent(this, Send.class);
                        // A reply id switches the Send screen to the reply action. As with
                        // tweet_id, the value must parse as a long.
                        if (queries.containsKey("in_reply_to")) {
                            i.putExtra("jp.r246.twicca.IN_REPLY_TO_STATUS_ID", Long.parseLong(queries.get("in_reply_to")));
                            i.setAction("jp.r246.twicca.ACTION_REPLY");
                        }
                        // SUFFIX is set only when at least one piece was added. A bare
                        // "/intent/tweet" therefore opens an empty Send screen.
                        if (tweet.length() > 0) {
                            i.putExtra("jp.r246.twicca.SUFFIX", tweet.toString());
                        }
                        startActivity(i);
                        finish();
                        return;
                    }
                }

                // The share route requires a text parameter, unlike /intent/tweet. Because text is
                // always present, the suffix always starts with a space and is never empty.
                if (queries.containsKey("text") && path != null && path.startsWith("/share")) {
                    StringBuffer tweet = new StringBuffer();
                    tweet.append(" ").append(queries.get("text"));
                    if (queries.containsKey("url")) {
                        tweet.append(" ").append(queries.get("url"));
                    }
                    if (queries.containsKey("hashtags")) {
                        List<String> hashtags = Arrays.asList(queries.get("hashtags").split(","));
                        for (String hashtag: hashtags) {
                            if (hashtag != null) {
                                hashtag = hashtag.trim();
                                if (hashtag.length() > 0) {
                                    tweet.append(" #").append(hashtag);
                                }
                            }
                        }
                    }
                    if (queries.containsKey("via")) {
                        tweet.append(" via @").append(queries.get("via"));
                    }

                    Intent i = new Intent(this, Send.class);
                    i.putExtra("jp.r246.twicca.SUFFIX", tweet.toString());
                    startActivity(i);
                    finish();
                    return;

                } else if (queries.containsKey("status")) {
                    String status = queries.get("status");
                    // A status that begins with "RT" becomes a suffix with a space added in front.
                    // One that already begins with " RT" is passed unchanged. Any other text
                    // becomes a PREFIX instead of a suffix.
                    if (status.startsWith("RT")) {
                        Intent i = new Intent(this, Send.class);
                        i.putExtra("jp.r246.twicca.SUFFIX", " " + status);
                        startActivity(i);
                        finish();
                        return;
                    } else if (status.startsWith(" RT")) {
                        Intent i = new Intent(this, Send.class);
                        i.putExtra("jp.r246.twicca.SUFFIX", status);
                        startActivity(i);
                        finish();
                        return;
                    } else {
                        Intent i = new Intent(this, Send.class);
                        i.putExtra("jp.r246.twicca.PREFIX", status);
                        startActivity(i);
                        finish();
                        return;
                    }
                } else if (queries.containsKey("q")) {
                    // The q parameter opens a search on its decoded value when no earlier query
                    // route matched.
                    String keyword = queries.get("q");
                    if (keyword != null) {
                        Intent i = new Intent(this, SearchTimeline.class);
                        i.putExtra(Intent.EXTRA_TEXT, keyword);
                        startActivity(i);
                        finish();
                        return;
                    }
                }
            }

            // Control reaches here when there was no query, or when none of the query routes above
            // matched.
            if (fragment != null) {
                Matcher m_fragmentSearch = fragmentSearchPattern.matcher(fragment);
                if (m_fragmentSearch.find()) {
                    String keyword = m_fragmentSearch.group(1);
                    Intent i = new Intent(this, SearchTimeline.class);
                    i.putExtra(Intent.EXTRA_TEXT, keyword);
                    startActivity(i);
                    finish();
                    return;
                }

                Matcher m_fragmentSavedSearch = fragmentSavedSearchPattern.matcher(fragment);
                if (m_fragmentSavedSearch.find()) {
                    String keyword = m_fragmentSavedSearch.group(1);
                    Intent i = new Intent(this, SearchTimeline.class);
                    i.putExtra(Intent.EXTRA_TEXT, keyword);
                    startActivity(i);
                    finish();
                    return;
                }
                
                // This rewrites a fragment such as "!/foo" to "/foo" and replaces the path with
                // it, so the path patterns below see the fragment instead of the real path.
                if (fragment.startsWith("!/")) {
                    path = fragment.replaceFirst("^!/", "/");
                }
            }

            // Search is checked before the screen-name patterns, so a "/search/..." path never
            // reaches them.
            Matcher m_search = searchPattern.matcher(path);
            if (m_search.find()) {
                String keyword = m_search.group(1);
                Intent i = new Intent(this, SearchTimeline.class);
                i.putExtra(Intent.EXTRA_TEXT, keyword);
                startActivity(i);
                finish();
                return;
            } else if (!TwitterEndpoints.usesApi11() && retweetsByOthersPattern.matcher(path).find()) {
                Intent i = new Intent(this, RetweetsByOthersTimeline.class);
                startActivity(i);
                finish();
                return;
            } else if (!TwitterEndpoints.usesApi11() && retweetsByYouPattern.matcher(path).find()) {
                Intent i = new Intent(this, RetweetsByYouTimeline.class);
                startActivity(i);
                finish();
                return;
            } else if (!TwitterEndpoints.usesApi11() && yourTweetsRetweetedPattern.matcher(path).find()) {
                Intent i = new Intent(this, YourTweetsRetweetedTimeline.class);
                startActivity(i);
                finish();
                return;
            }

            // A single path segment is treated as a screen name, so "/foo" or "/foo/" opens that
            // user's timeline.
            Matcher m_user = userPattern.matcher(path);
            if (m_user.find()) {
                String userScreenName = m_user.group(1);
                Intent i = new Intent(this, UserTimeline.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            Matcher m_following = followingPattern.matcher(path);
            if (m_following.find()) {
                String userScreenName = m_following.group(1);
                Intent i = new Intent(this, Following.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            Matcher m_followers = followersPattern.matcher(path);
            if (m_followers.find()) {
                String userScreenName = m_followers.group(1);
                Intent i = new Intent(this, Followers.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            // Because of the \z anchor, "/foo/lists/memberships" does not match this pattern, so
            // testing lists before memberships does not hide the memberships route.
            Matcher m_lists = listsPattern.matcher(path);
            if (m_lists.find()) {
                String userScreenName = m_lists.group(1);

                Intent i = new Intent(this, ListSubscriptions.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            Matcher m_lst_memberships = listMembershipsPattern.matcher(path);
            if (m_lst_memberships.find()) {
                String userScreenName = m_lst_memberships.group(1);

                Intent i = new Intent(this, ListMemberships.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            Matcher m_favorites = favoritesPattern.matcher(path);
            if (m_favorites.find()) {
                String userScreenName = m_favorites.group(1);
                Intent i = new Intent(this, Favorites.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                startActivity(i);
                finish();
                return;
            }

            // The viewer is given the original intent data, not the URI with "#!/" removed, and
            // the type is set to text/plain.
            Matcher m_photo = photoPattern.matcher(path);
            if (m_photo.find()) {
                Intent i  = new Intent(this, PicTwitterPreviewer.class);
                i.setDataAndType(intent.getData(), "text/plain");
                startActivity(i);
                finish();
                return;
            }

            Matcher m_status = statusPattern.matcher(path);
            if (m_status.find()) {
                String userScreenName = m_status.group(1);
                long statusId = Long.parseLong(m_status.group(2));

                Intent i = new Intent(this, Status.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                i.putExtra("jp.r246.twicca.STATUS_ID", statusId);
                startActivity(i);
                finish();
                return;
            }

            // Members and subscribers must be tested before the list-timeline catch-all. Otherwise
            // "/foo/bar/members" would open list "bar/members".
            Matcher m_members = listMembersPattern.matcher(path);
            if (m_members.find()) {
                String userScreenName = m_members.group(1);
                String listSlug = m_members.group(2);

                Intent i = new Intent(this, ListMembers.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                i.putExtra("jp.r246.twicca.LIST_SLUG", listSlug);
                startActivity(i);
                finish();
                return;
            }

            Matcher m_subscribers = listSubscribersPattern.matcher(path);
            if (m_subscribers.find()) {
                String userScreenName = m_subscribers.group(1);
                String listSlug = m_subscribers.group(2);
                Intent i = new Intent(this, ListSubscribers.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                i.putExtra("jp.r246.twicca.LIST_SLUG", listSlug);
                startActivity(i);
                finish();
                return;
            }

            // This is the last pattern check. Any path of two or more segments that matched
            // nothing above is treated as "/owner/slug".
            Matcher m_list = listTimelinePattern.matcher(path);
            if (m_list.find()) {
                String userScreenName = m_list.group(1);
                String listSlug = m_list.group(2);
                Intent i = new Intent(this, ListTimeline.class);
                i.putExtra("jp.r246.twicca.USER_SCREEN_NAME", userScreenName);
                i.putExtra("jp.r246.twicca.LIST_SLUG", listSlug);
                startActivity(i);
                finish();
                return;
            }
        }

        // This fallback is reached for any other action, or for a link that no route matched, and
        // opens Home.
        Intent i = new Intent(this, Home.class);
        startActivity(i);
        finish();
    }
}
