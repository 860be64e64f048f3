/*
 * Holds the ordered tweets for one timeline type. getInstance lazily creates a single static
 * instance for each of types 0, 1, 5, 6 and 13 and returns a new instance for any other type.
 * Adapters read and change the list directly, and adapters of a shared type see each other's
 * edits. Lookups scan the list linearly by tweet id or user id.
 */
package jp.r246.twicca.timelines.model;

import java.util.ArrayList;

public final class TweetList {

    // shared lists for timeline types 0, 1, 5, 6 and 13; other types get a fresh list
    private static TweetList
            homeTimeline,
            mentionsTimeline,
            favoritesTimeline,
            messagesTimeline,
            userTimeline;

    /**
     * Raw ArrayList holding Tweet objects. Adapters add, remove and clear entries on it directly.
     */
    public ArrayList tweets = new ArrayList();
    /**
     * Package-private and set only in the constructor. The adapters read it to choose
     * type-specific behaviour.
     */
    int type;

    public static TweetList getInstance(int type) {
        TweetList tl;
        if (type == 0) {
            if (homeTimeline == null) {
                homeTimeline = new TweetList(type);
            }
            tl = homeTimeline;
        } else if (type == 1) {
            if (mentionsTimeline == null) {
                mentionsTimeline = new TweetList(type);
            }
            tl = mentionsTimeline;
        } else if (type == 5) {
            if (favoritesTimeline == null) {
                favoritesTimeline = new TweetList(type);
            }
            tl = favoritesTimeline;
        } else if (type == 6) {
            if (messagesTimeline == null) {
                messagesTimeline = new TweetList(type);
            }
            tl = messagesTimeline;
        } else if (type == 13) {
            if (userTimeline == null) {
                userTimeline = new TweetList(type);
            }
            tl = userTimeline;
        } else {
            tl = new TweetList(type);
        }
        return tl;
    }

    private TweetList(int type) {
        this.type = type;
    }

    /**
     * Casts the stored element to Tweet. ArrayList.get throws for an index outside the list.
     */
    public final Tweet getTweet(int index) {
        return (Tweet) tweets.get(index);
    }

    public final void removeById(long id) {
        for (short i = 0; i < tweets.size(); i++) {
            Tweet tweet = (Tweet) tweets.get(i);
            if (tweet.tweetId == id) {
                tweets.remove(i);
            }
        }
    }

    /**
     * Removes every tweet by the given user. For example, for [A by user 1, B by user 1, C by user
     * 2], removing user 1 leaves [C].
     */
    public final void removeByUserId(long id) {
        for (short i = 0; i < tweets.size(); i++) {
            Tweet tweet = (Tweet) tweets.get(i);
            if (tweet.userId == id) {
                tweets.remove(i);
                // stay on this index, the next item has moved into it
                i--;
            }
        }
    }

    /**
     * Returns the first tweet with the given id, or null when none matches.
     */
    public final Tweet findById(long id) {
        Tweet found = null;
        for (short i = 0; i < tweets.size(); i++) {
            Tweet tweet = (Tweet) tweets.get(i);
            if (tweet.tweetId == id) {
                found = (Tweet) tweets.get(i);
                break;
            }
        }
        return found;
    }
}
