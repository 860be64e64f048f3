/*
 * Stand-in for the microblogging service's REST API (API 1 and 1.1): the in-memory state behind
 * the stand-in server (users and their tokens, statuses, follows, favourites, retweets, direct
 * messages, lists, saved searches, blocks) and the JSON shapes it is rendered in. Used by the
 * tests and tries; it is not the real service.
 */
package stubs.api;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The service's state. Every public method is synchronized on the store. */
public final class Store {
    /** Host that serves the avatars (see ApiServer). */
    public static final String IMAGE_HOST = "a0.twimg.com";
    static final String DEFAULT_SOURCE = "<a href=\"http://twicca.r246.jp/\" rel=\"nofollow\">twicca</a>";

    public static final class User {
        public final long id;
        public final String screenName;
        public final String accessToken;
        public final String accessTokenSecret;
        public String name;
        public String location = "";
        public String description = "";
        public String url = null;
        public boolean protectedAccount;
        public boolean verified;
        public boolean geoEnabled = true;
        public final long createdAt;
        /** The uploaded profile image, or null for the generated one; each upload gets a new URL. */
        byte[] image;
        int imageVersion;

        User(long id, String screenName, String token, String secret, long createdAt) {
            this.id = id;
            this.screenName = screenName;
            this.name = screenName;
            this.accessToken = token;
            this.accessTokenSecret = secret;
            this.createdAt = createdAt;
        }

        public String profileImageUrl() {
            return "http://" + IMAGE_HOST + "/profile_images/" + id + "/avatar" + (imageVersion == 0 ? "" : "_" + imageVersion)
                    + "_normal.png";
        }
    }

    public static final class Status {
        public final long id;
        public final long userId;
        public final String text;
        public final long createdAt;
        public final Long inReplyToStatusId;
        public final Long retweetOf;
        public final Double lat;
        public final Double lon;
        public final String source;
        /** Photo URLs attached to the status (on the image host stand-in, ImageHosts). */
        public final List<String> media = new CopyOnWriteArrayList<>();

        Status(long id, long userId, String text, long createdAt, Long inReplyTo, Long retweetOf,
                Double lat, Double lon, String source) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.createdAt = createdAt;
            this.inReplyToStatusId = inReplyTo;
            this.retweetOf = retweetOf;
            this.lat = lat;
            this.lon = lon;
            this.source = source;
        }
    }

    public static final class DirectMessage {
        public final long id;
        public final long senderId;
        public final long recipientId;
        public final String text;
        public final long createdAt;

        DirectMessage(long id, long senderId, long recipientId, String text, long createdAt) {
            this.id = id;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.text = text;
            this.createdAt = createdAt;
        }
    }

    public static final class UserList {
        public final long id;
        public final long ownerId;
        public String name;
        public String slug;
        public String description = "";
        public boolean isPrivate;
        public final long createdAt;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        final LinkedHashSet<Long> subscribers = new LinkedHashSet<>();

        UserList(long id, long ownerId, String name, long createdAt) {
            this.id = id;
            this.ownerId = ownerId;
            this.createdAt = createdAt;
            rename(name);
        }

        void rename(String newName) {
            this.name = newName;
            this.slug = newName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-");
        }
    }

    public static final class SavedSearch {
        public final long id;
        public final long userId;
        public final String query;
        public final long createdAt;

        SavedSearch(long id, long userId, String query, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.query = query;
            this.createdAt = createdAt;
        }
    }

    static final class RequestToken {
        final String token;
        final String secret;
        final String pin;
        boolean used;

        RequestToken(String token, String secret, String pin) {
            this.token = token;
            this.secret = secret;
            this.pin = pin;
        }
    }

    private static final Pattern URL = Pattern.compile("https?://[^\\s\u3000]+");
    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_])[@\uFF20]([A-Za-z0-9_]{1,20})");
    private static final Pattern HASHTAG = Pattern.compile("(?<![A-Za-z0-9_&])[#\uFF03]([\\p{L}\\p{N}_]*\\p{L}[\\p{L}\\p{N}_]*)");

    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 100001;
    /**
     * Status ids come from this one counter and rise by one for each status and retweet (direct
     * messages draw on it too), whereas the real service's ids are time-based and not consecutive.
     */
    private long nextStatusId = 240000000000000001L;
    private long nextListId = 5001;
    private long nextSearchId = 9001;
    private int generatedNames = 0;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> byName = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final TreeMap<Long, Status> statuses = new TreeMap<>();
    private final Map<Long, LinkedHashSet<Long>> retweets = new HashMap<>();
    /** follower id -> followed ids, most recent last. */
    private final Map<Long, LinkedHashSet<Long>> following = new HashMap<>();
    /** "follower:followed" pairs whose retweets the follower turned off. */
    private final Set<String> noRetweets = new HashSet<>();
    private final Map<Long, TreeSet<Long>> favourites = new HashMap<>();
    private final Map<Long, LinkedHashSet<Long>> blocks = new HashMap<>();
    private final TreeMap<Long, DirectMessage> messages = new TreeMap<>();
    private final Map<Long, UserList> lists = new LinkedHashMap<>();
    private final Map<Long, SavedSearch> searches = new LinkedHashMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    /** Short-link code on t.co -> the long URL it redirects to. */
    private final Map<String, String> shortLinks = new HashMap<>();
    /** rate limit key -> {window start (s), calls used} */
    private final Map<String, long[]> rateWindows = new HashMap<>();
    private int rateLimit11 = 180;
    private int rateLimit1 = 350;

    // ------------------------------------------------------------------ short links (t.co)

    /** Shortens a URL on the link host; returns the short URL, which redirects to it. */
    public synchronized String shorten(String url) {
        String code = Long.toString(shortLinks.size() + 1, 36) + randomToken(6);
        shortLinks.put(code, url);
        return "http://t.co/" + code;
    }

    /** The long URL of a short-link code, or null. */
    synchronized String expand(String code) {
        return shortLinks.get(code);
    }

    // ------------------------------------------------------------------ users and tokens

    /** Creates a user with a fresh access token and secret. */
    public synchronized User createUser(String screenName) {
        if (screenName == null || !screenName.matches("[A-Za-z0-9_]{1,20}")) {
            throw new IllegalArgumentException("bad screen name: " + screenName);
        }
        if (byName.containsKey(screenName.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("screen name taken: " + screenName);
        }
        long id = nextUserId++;
        User u = new User(id, screenName, id + "-" + randomToken(32), randomToken(40), System.currentTimeMillis());
        users.put(id, u);
        byName.put(screenName.toLowerCase(Locale.ROOT), u);
        byToken.put(u.accessToken, u);
        return u;
    }

    /** Withdraws (false) or gives back (true) the app's access for the user, as the service's settings do. */
    public synchronized void setAccess(User u, boolean granted) {
        if (granted) {
            byToken.put(u.accessToken, u);
        } else {
            byToken.remove(u.accessToken);
        }
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User userByScreenName(String screenName) {
        return screenName == null ? null : byName.get(screenName.toLowerCase(Locale.ROOT));
    }

    public synchronized User userByToken(String accessToken) {
        return accessToken == null ? null : byToken.get(accessToken);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized void updateProfile(User u, String name, String url, String location, String description) {
        if (name != null) {
            u.name = name;
        }
        if (url != null) {
            u.url = url.isEmpty() ? null : url;
        }
        if (location != null) {
            u.location = location;
        }
        if (description != null) {
            u.description = description;
        }
    }

    public synchronized void updateProfileImage(User u, byte[] image) {
        u.image = image;
        u.imageVersion++;
    }

    public synchronized byte[] profileImage(User u) {
        return u.image;
    }

    public synchronized void setProtected(User u, boolean value) {
        u.protectedAccount = value;
    }

    // ------------------------------------------------------------------ statuses

    /** Posts a status as the user and returns its id. */
    public synchronized long post(User u, String text) {
        return post(u, text, null, null, null, "web").id;
    }

    /** Posts a reply to the given status and returns the new status id. */
    public synchronized long reply(User u, String text, long inReplyToStatusId) {
        return post(u, text, inReplyToStatusId, null, null, "web").id;
    }

    /**
     * Text is stored as given, with no length limit, no duplicate-status check and no wrapping of
     * links in short links, unlike the real service, which refuses over-long and duplicate
     * statuses and rewrites links in the text.
     */
    synchronized Status post(User u, String text, Long inReplyTo, Double lat, Double lon, String source) {
        Long replyTo = inReplyTo != null && statuses.containsKey(inReplyTo) ? inReplyTo : null;
        Status s = new Status(nextStatusId++, u.id, text, System.currentTimeMillis(), replyTo, null, lat, lon, source);
        statuses.put(s.id, s);
        return s;
    }

    /** Retweets a status as the user; returns the retweet's id. */
    public synchronized long retweet(User u, long statusId) {
        return retweetStatus(u, statusId).id;
    }

    /**
     * A user may retweet the same status more than once here, and a protected author's status can
     * be retweeted, while the real service refuses both.
     */
    synchronized Status retweetStatus(User u, long statusId) {
        Status original = original(statuses.get(statusId));
        if (original == null) {
            throw new IllegalArgumentException("no status " + statusId);
        }
        Status rt = new Status(nextStatusId++, u.id, original.text, System.currentTimeMillis(), null, original.id,
                null, null, DEFAULT_SOURCE);
        statuses.put(rt.id, rt);
        retweets.computeIfAbsent(original.id, k -> new LinkedHashSet<>()).add(rt.id);
        return rt;
    }

    public synchronized Status status(long id) {
        return statuses.get(id);
    }

    /** Deletes a status (and, for an original, its retweets). Returns the removed status or null. */
    public synchronized Status deleteStatus(long id) {
        Status s = statuses.remove(id);
        if (s == null) {
            return null;
        }
        if (s.retweetOf != null) {
            LinkedHashSet<Long> set = retweets.get(s.retweetOf);
            if (set != null) {
                set.remove(id);
            }
        } else {
            LinkedHashSet<Long> set = retweets.remove(id);
            if (set != null) {
                for (Long rt : set) {
                    statuses.remove(rt);
                }
            }
            for (TreeSet<Long> favs : favourites.values()) {
                favs.remove(id);
            }
        }
        return s;
    }

    Status original(Status s) {
        if (s != null && s.retweetOf != null) {
            return statuses.get(s.retweetOf);
        }
        return s;
    }

    /** The user's retweet of the given original, or null. */
    public synchronized Status retweetBy(User u, long originalId) {
        LinkedHashSet<Long> set = retweets.get(originalId);
        if (set != null && u != null) {
            for (Long id : set) {
                Status rt = statuses.get(id);
                if (rt != null && rt.userId == u.id) {
                    return rt;
                }
            }
        }
        return null;
    }

    synchronized List<Status> retweetsOf(long originalId) {
        List<Status> out = new ArrayList<>();
        LinkedHashSet<Long> set = retweets.get(originalId);
        if (set != null) {
            for (Long id : set) {
                Status s = statuses.get(id);
                if (s != null) {
                    out.add(0, s);
                }
            }
        }
        return out;
    }

    /** All statuses matching the filter, newest first. */
    synchronized List<Status> select(Predicate<Status> filter) {
        List<Status> out = new ArrayList<>();
        for (Status s : statuses.descendingMap().values()) {
            if (filter.test(s)) {
                out.add(s);
            }
        }
        return out;
    }

    synchronized List<Status> homeTimeline(User u, boolean includeRts) {
        Set<Long> fol = following(u.id);
        return select(s -> {
            if (isBlocking(u.id, s.userId)) {
                return false;
            }
            if (s.userId != u.id && !fol.contains(s.userId)) {
                return false;
            }
            if (s.retweetOf != null) {
                if (!includeRts || noRetweets.contains(u.id + ":" + s.userId)) {
                    return false;
                }
                Status o = statuses.get(s.retweetOf);
                return o != null && !isBlocking(u.id, o.userId);
            }
            return true;
        });
    }

    synchronized List<Status> mentions(User u, boolean includeRts) {
        return select(s -> (includeRts || s.retweetOf == null) && !isBlocking(u.id, s.userId)
                && mentionedNames(s.text).contains(u.screenName.toLowerCase(Locale.ROOT)));
    }

    public synchronized List<Status> userTimeline(User u, boolean includeRts) {
        return select(s -> s.userId == u.id && (includeRts || s.retweetOf == null));
    }

    /** The hashtags of a text, without their '#', in order. */
    static List<String> hashtags(String text) {
        List<String> tags = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) {
            tags.add(m.group(1));
        }
        return tags;
    }

    /** The language of a text: "ja" when it holds kana or kanji, else "en". */
    static String lang(String text) {
        // Only "ja" or "en" is ever given here; the real service detects many languages and gives
        // "und" when it cannot tell.
        return text.matches("(?s).*[\\p{IsHiragana}\\p{IsKatakana}\\p{IsHan}].*") ? "ja" : "en";
    }

    static Set<String> mentionedNames(String text) {
        Set<String> names = new HashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            names.add(m.group(1).toLowerCase(Locale.ROOT));
        }
        return names;
    }

    // ------------------------------------------------------------------ follows and blocks

    public synchronized void follow(User follower, User followed) {
        if (follower.id != followed.id) {
            following.computeIfAbsent(follower.id, k -> new LinkedHashSet<>()).add(followed.id);
        }
    }

    public synchronized void unfollow(User follower, User followed) {
        Set<Long> s = following.get(follower.id);
        if (s != null) {
            s.remove(followed.id);
        }
        noRetweets.remove(follower.id + ":" + followed.id);
    }

    public synchronized boolean isFollowing(long followerId, long followedId) {
        Set<Long> s = following.get(followerId);
        return s != null && s.contains(followedId);
    }

    synchronized void setWantRetweets(long followerId, long followedId, boolean want) {
        if (want) {
            noRetweets.remove(followerId + ":" + followedId);
        } else {
            noRetweets.add(followerId + ":" + followedId);
        }
    }

    synchronized boolean wantsRetweets(long followerId, long followedId) {
        return !noRetweets.contains(followerId + ":" + followedId);
    }

    /** Ids the user follows, most recent first. */
    public synchronized List<Long> friendIds(User u) {
        List<Long> out = new ArrayList<>(following(u.id));
        java.util.Collections.reverse(out);
        return out;
    }

    /** Ids of the user's followers, most recent first (users created later first for ties). */
    public synchronized List<Long> followerIds(User u) {
        // Followers end up ordered by user id, highest first, not by when each follow was made,
        // whereas the real service lists the newest follows first.
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashSet<Long>> e : following.entrySet()) {
            if (e.getValue().contains(u.id)) {
                out.add(e.getKey());
            }
        }
        out.sort((a, b) -> Long.compare(b, a));
        return out;
    }

    private Set<Long> following(long id) {
        LinkedHashSet<Long> s = following.get(id);
        return s == null ? new LinkedHashSet<>() : s;
    }

    /** Blocks: also removes the follows in both directions. */
    public synchronized void block(User blocker, User blocked) {
        if (blocker.id == blocked.id) {
            return;
        }
        blocks.computeIfAbsent(blocker.id, k -> new LinkedHashSet<>()).add(blocked.id);
        unfollow(blocker, blocked);
        unfollow(blocked, blocker);
    }

    public synchronized void unblock(User blocker, User blocked) {
        Set<Long> s = blocks.get(blocker.id);
        if (s != null) {
            s.remove(blocked.id);
        }
    }

    public synchronized boolean isBlocking(long blockerId, long blockedId) {
        Set<Long> s = blocks.get(blockerId);
        return s != null && s.contains(blockedId);
    }

    public synchronized List<Long> blockedIds(User u) {
        List<Long> out = new ArrayList<>(blocks.getOrDefault(u.id, new LinkedHashSet<>()));
        java.util.Collections.reverse(out);
        return out;
    }

    // ------------------------------------------------------------------ favourites

    public synchronized boolean favourite(User u, long statusId) {
        Status s = original(statuses.get(statusId));
        if (s == null) {
            throw new IllegalArgumentException("no status " + statusId);
        }
        return favourites.computeIfAbsent(u.id, k -> new TreeSet<>()).add(s.id);
    }

    public synchronized boolean unfavourite(User u, long statusId) {
        Status s = original(statuses.get(statusId));
        TreeSet<Long> set = favourites.get(u.id);
        return s != null && set != null && set.remove(s.id);
    }

    public synchronized boolean isFavourite(User u, long statusId) {
        TreeSet<Long> set = u == null ? null : favourites.get(u.id);
        return set != null && set.contains(statusId);
    }

    synchronized List<Status> favouritesOf(User u) {
        List<Status> out = new ArrayList<>();
        TreeSet<Long> set = favourites.get(u.id);
        if (set != null) {
            for (Long id : set.descendingSet()) {
                Status s = statuses.get(id);
                if (s != null) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    private int favouriteCount(long statusId) {
        int n = 0;
        for (TreeSet<Long> set : favourites.values()) {
            if (set.contains(statusId)) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ direct messages

    public synchronized long sendDirectMessage(User from, User to, String text) {
        return message(from, to, text).id;
    }

    synchronized DirectMessage message(User from, User to, String text) {
        DirectMessage dm = new DirectMessage(nextStatusId++, from.id, to.id, text, System.currentTimeMillis());
        messages.put(dm.id, dm);
        return dm;
    }

    public synchronized DirectMessage directMessage(long id) {
        return messages.get(id);
    }

    synchronized DirectMessage deleteMessage(long id) {
        return messages.remove(id);
    }

    synchronized List<DirectMessage> messages(Predicate<DirectMessage> filter) {
        List<DirectMessage> out = new ArrayList<>();
        for (DirectMessage dm : messages.descendingMap().values()) {
            if (filter.test(dm)) {
                out.add(dm);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ lists

    public synchronized UserList createList(User owner, String name, boolean isPrivate) {
        UserList l = new UserList(nextListId++, owner.id, name, System.currentTimeMillis());
        l.isPrivate = isPrivate;
        lists.put(l.id, l);
        return l;
    }

    public synchronized UserList list(long id) {
        return lists.get(id);
    }

    public synchronized UserList list(User owner, String slug) {
        for (UserList l : lists.values()) {
            if (l.ownerId == owner.id && l.slug.equalsIgnoreCase(slug)) {
                return l;
            }
        }
        return null;
    }

    public synchronized void deleteList(UserList l) {
        lists.remove(l.id);
    }

    public synchronized void addListMember(UserList l, User member) {
        l.members.add(member.id);
    }

    public synchronized void removeListMember(UserList l, User member) {
        l.members.remove(member.id);
    }

    public synchronized void subscribeList(UserList l, User subscriber) {
        if (subscriber.id != l.ownerId) {
            l.subscribers.add(subscriber.id);
        }
    }

    public synchronized void unsubscribeList(UserList l, User subscriber) {
        l.subscribers.remove(subscriber.id);
    }

    synchronized List<Long> listMembers(UserList l) {
        List<Long> out = new ArrayList<>(l.members);
        java.util.Collections.reverse(out);
        return out;
    }

    synchronized List<Long> listSubscribers(UserList l) {
        List<Long> out = new ArrayList<>(l.subscribers);
        java.util.Collections.reverse(out);
        return out;
    }

    /** Lists matching the filter that the viewer may see, newest first. */
    synchronized List<UserList> lists(User viewer, Predicate<UserList> filter) {
        List<UserList> out = new ArrayList<>();
        for (UserList l : lists.values()) {
            if (filter.test(l) && canSee(viewer, l)) {
                out.add(0, l);
            }
        }
        return out;
    }

    boolean canSee(User viewer, UserList l) {
        return !l.isPrivate || (viewer != null && viewer.id == l.ownerId);
    }

    // ------------------------------------------------------------------ saved searches

    public synchronized SavedSearch saveSearch(User u, String query) {
        SavedSearch s = new SavedSearch(nextSearchId++, u.id, query, System.currentTimeMillis());
        searches.put(s.id, s);
        return s;
    }

    public synchronized SavedSearch savedSearch(long id) {
        return searches.get(id);
    }

    synchronized SavedSearch deleteSavedSearch(long id) {
        return searches.remove(id);
    }

    public synchronized List<SavedSearch> savedSearches(User u) {
        List<SavedSearch> out = new ArrayList<>();
        for (SavedSearch s : searches.values()) {
            if (s.userId == u.id) {
                out.add(s);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ sign-in

    synchronized RequestToken issueRequestToken() {
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            pin.append(random.nextInt(10));
        }
        RequestToken t = new RequestToken(randomToken(40), randomToken(40), pin.toString());
        requestTokens.put(t.token, t);
        return t;
    }

    synchronized RequestToken requestToken(String token) {
        return token == null ? null : requestTokens.get(token);
    }

    /** A generated screen name that is not taken yet. */
    synchronized String generatedScreenName() {
        String name;
        do {
            name = "user" + (++generatedNames);
        } while (byName.containsKey(name));
        return name;
    }

    // ------------------------------------------------------------------ rate limits

    /** Sets the per-window call limits (API 1.1 per resource, API 1 per account). */
    public synchronized void setRateLimits(int api11, int api1) {
        this.rateLimit11 = api11;
        this.rateLimit1 = api1;
    }

    /** Counts one call and returns {limit, remaining, reset (epoch s), allowed (1/0)}. */
    synchronized long[] countCall(User u, boolean v11, String resource) {
        long now = System.currentTimeMillis() / 1000;
        long window = v11 ? 15 * 60 : 60 * 60;
        int limit = v11 ? rateLimit11 : rateLimit1;
        String key = u.id + (v11 ? "|1.1|" + resource : "|1");
        long[] w = rateWindows.get(key);
        if (w == null || now >= w[0] + window) {
            w = new long[] {now, 0};
            rateWindows.put(key, w);
        }
        boolean allowed = w[1] < limit;
        if (allowed) {
            w[1]++;
        }
        return new long[] {limit, Math.max(0, limit - w[1]), w[0] + window, allowed ? 1 : 0};
    }

    // ------------------------------------------------------------------ JSON shapes

    /** The service's date form, e.g. "Wed Aug 27 13:08:45 +0000 2008". */
    static String date(long millis) {
        return date(millis, "EEE MMM dd HH:mm:ss Z yyyy");
    }

    static String date(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    synchronized Map<String, Object> userJson(User u, User viewer, boolean withStatus) {
        int statusCount = 0;
        Status latest = null;
        for (Status s : statuses.values()) {
            if (s.userId == u.id) {
                statusCount++;
                latest = s;
            }
        }
        int favCount = favourites.getOrDefault(u.id, new TreeSet<>()).size();
        int listed = 0;
        for (UserList l : lists.values()) {
            if (!l.isPrivate && l.members.contains(u.id)) {
                listed++;
            }
        }
        Map<String, Object> urlEntities = Json.obj("urls", u.url == null ? Json.arr()
                : Json.arr(Json.obj("url", u.url, "expanded_url", u.url, "display_url", display(u.url),
                        "indices", Json.arr(0, u.url.length()))));
        // Several fields are fixed here whatever the account's settings: utc_offset 0, time_zone
        // "UTC", lang "en", and false for contributors_enabled, default_profile_image,
        // follow_request_sent and notifications; the real service fills them from the account and
        // the viewer.
        Map<String, Object> m = Json.obj(
                "id", u.id, "id_str", String.valueOf(u.id),
                "name", u.name, "screen_name", u.screenName,
                "location", u.location, "description", u.description, "url", u.url,
                "entities", Json.obj("url", urlEntities, "description", Json.obj("urls", urlEntities(u.description))),
                "protected", u.protectedAccount, "verified", u.verified,
                "followers_count", followerIds(u).size(), "friends_count", following(u.id).size(),
                "listed_count", listed, "favourites_count", favCount, "statuses_count", statusCount,
                "created_at", date(u.createdAt), "utc_offset", 0, "time_zone", "UTC",
                "geo_enabled", u.geoEnabled, "lang", "en", "contributors_enabled", false,
                "profile_image_url", u.profileImageUrl(),
                "profile_image_url_https", u.profileImageUrl().replace("http://", "https://"),
                "default_profile_image", false,
                "following", viewer != null && isFollowing(viewer.id, u.id),
                "follow_request_sent", false, "notifications", false);
        if (withStatus && latest != null && (!u.protectedAccount || canRead(viewer, u))) {
            m.put("status", statusJson(latest, viewer, false));
        }
        return m;
    }

    boolean canRead(User viewer, User author) {
        return !author.protectedAccount || (viewer != null && (viewer.id == author.id || isFollowing(viewer.id, author.id)));
    }

    synchronized Map<String, Object> statusJson(Status s, User viewer, boolean withUser) {
        User author = users.get(s.userId);
        Status original = s.retweetOf == null ? s : statuses.get(s.retweetOf);
        String text = s.text;
        if (s.retweetOf != null && original != null) {
            text = "RT @" + users.get(original.userId).screenName + ": " + original.text;
        }
        Status replied = s.inReplyToStatusId == null ? null : statuses.get(s.inReplyToStatusId);
        User repliedUser = replied == null ? null : users.get(replied.userId);
        long origId = original == null ? s.id : original.id;
        Map<String, Object> m = Json.obj(
                "created_at", date(s.createdAt), "id", s.id, "id_str", String.valueOf(s.id),
                "text", text, "source", s.source, "truncated", false,
                "in_reply_to_status_id", s.inReplyToStatusId,
                "in_reply_to_status_id_str", s.inReplyToStatusId == null ? null : String.valueOf(s.inReplyToStatusId),
                "in_reply_to_user_id", repliedUser == null ? null : repliedUser.id,
                "in_reply_to_user_id_str", repliedUser == null ? null : String.valueOf(repliedUser.id),
                "in_reply_to_screen_name", repliedUser == null ? null : repliedUser.screenName);
        if (withUser) {
            m.put("user", userJson(author, viewer, false));
        }
        if (s.lat != null && s.lon != null) {
            m.put("geo", Json.obj("type", "Point", "coordinates", Json.arr(s.lat, s.lon)));
            m.put("coordinates", Json.obj("type", "Point", "coordinates", Json.arr(s.lon, s.lat)));
        } else {
            m.put("geo", null);
            m.put("coordinates", null);
        }
        // place is always null here; the real service gives a place object for statuses tagged
        // with one.
        m.put("place", null);
        m.put("contributors", null);
        if (s.retweetOf != null && original != null) {
            m.put("retweeted_status", statusJson(original, viewer, true));
        }
        LinkedHashSet<Long> rts = retweets.get(origId);
        m.put("retweet_count", rts == null ? 0 : rts.size());
        m.put("favorite_count", favouriteCount(origId));
        m.put("entities", entities(text));
        // Each photo entry carries only type and media_url, and no media entry goes under
        // entities; the real service also gives ids, indices, sizes and link fields for each
        // photo.
        if (!s.media.isEmpty()) {
            List<Object> media = new ArrayList<>();
            for (String url : s.media) {
                media.add(Json.obj("type", "photo", "media_url", url));
            }
            m.put("extended_entities", Json.obj("media", media));
        }
        m.put("favorited", isFavourite(viewer, origId));
        Status mine = retweetBy(viewer, origId);
        m.put("retweeted", mine != null);
        if (mine != null) {
            m.put("current_user_retweet", Json.obj("id", mine.id, "id_str", String.valueOf(mine.id)));
        }
        m.put("lang", lang(text));
        return m;
    }

    synchronized Map<String, Object> messageJson(DirectMessage dm, User viewer) {
        User sender = users.get(dm.senderId);
        User recipient = users.get(dm.recipientId);
        return Json.obj("id", dm.id, "id_str", String.valueOf(dm.id), "text", dm.text,
                "created_at", date(dm.createdAt),
                "sender", userJson(sender, viewer, false), "sender_id", sender.id,
                "sender_id_str", String.valueOf(sender.id), "sender_screen_name", sender.screenName,
                "recipient", userJson(recipient, viewer, false), "recipient_id", recipient.id,
                "recipient_id_str", String.valueOf(recipient.id), "recipient_screen_name", recipient.screenName,
                "entities", entities(dm.text));
    }

    synchronized Map<String, Object> listJson(UserList l, User viewer) {
        User owner = users.get(l.ownerId);
        return Json.obj("id", l.id, "id_str", String.valueOf(l.id), "name", l.name,
                "full_name", "@" + owner.screenName + "/" + l.slug, "slug", l.slug,
                "description", l.description, "mode", l.isPrivate ? "private" : "public",
                "uri", "/" + owner.screenName + "/" + l.slug,
                "member_count", l.members.size(), "subscriber_count", l.subscribers.size(),
                "following", viewer != null && l.subscribers.contains(viewer.id),
                "created_at", date(l.createdAt), "user", userJson(owner, viewer, false));
    }

    static Map<String, Object> savedSearchJson(SavedSearch s) {
        return Json.obj("id", s.id, "id_str", String.valueOf(s.id), "name", s.query, "query", s.query,
                "position", null, "created_at", date(s.createdAt));
    }

    synchronized Map<String, Object> entities(String text) {
        List<Object> mentions = new ArrayList<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            User u = userByScreenName(m.group(1));
            if (u != null) {
                mentions.add(Json.obj("screen_name", u.screenName, "name", u.name, "id", u.id,
                        "id_str", String.valueOf(u.id), "indices", indices(text, m.start(), m.end())));
            }
        }
        List<Object> tags = new ArrayList<>();
        m = HASHTAG.matcher(text);
        while (m.find()) {
            tags.add(Json.obj("text", m.group(1), "indices", indices(text, m.start(), m.end())));
        }
        // symbols is always empty here; the real service lists the cashtags found in the text.
        return Json.obj("hashtags", tags, "symbols", Json.arr(), "urls", urlEntities(text), "user_mentions", mentions);
    }

    private static List<Object> urlEntities(String text) {
        List<Object> urls = new ArrayList<>();
        if (text == null) {
            return urls;
        }
        Matcher m = URL.matcher(text);
        while (m.find()) {
            String u = m.group();
            // url and expanded_url are both the link as written in the text; on the real service
            // url is the short link and expanded_url the link it stands for.
            urls.add(Json.obj("url", u, "expanded_url", u, "display_url", display(u),
                    "indices", indices(text, m.start(), m.end())));
        }
        return urls;
    }

    private static String display(String url) {
        String d = url.replaceFirst("^https?://", "");
        return d.length() > 26 ? d.substring(0, 25) + "\u2026" : d;
    }

    private static List<Object> indices(String text, int start, int end) {
        int s = text.codePointCount(0, start);
        return Json.arr(s, s + text.codePointCount(start, end));
    }

    private String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
