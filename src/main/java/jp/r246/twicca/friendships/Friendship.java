package jp.r246.twicca.friendships;

import java.io.Serializable;

/**
 * The relationship between two users as friendships/show and friendships/update return it; the
 * source is the signed-in user. Passed back as the "jp.r246.twicca.FRIENDSHIP" extra.
 */
public final class Friendship implements Serializable {
    /**
     * Fields named target describe the other user; the fields named source describe the signed-in
     * user.
     */
    public boolean targetFollowing;
    public boolean targetFollowedBy;
    public String targetScreenName;
    public long targetId;

    public boolean canDm;
    public boolean wantRetweets;
    public boolean markedSpam;
    public boolean blocking;
    public boolean sourceFollowing;
    public boolean sourceFollowedBy;
    public String sourceScreenName;
    public long sourceId;
}
