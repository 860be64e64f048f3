package jp.r246.twicca.lists.adapter;

import java.io.Serializable;

/**
 * One Twitter list, as TweetParser.parseUserList fills it; passed between screens as the
 * "jp.r246.twicca.LIST" extra.
 */
public final class TwitterList implements Serializable {
    /**
     * No serialVersionUID is declared, so adding or removing fields changes the computed default.
     */
    public long id;
    public String name;
    public String fullName;
    public String slug;
    public String description;
    public int subscriberCount;
    public int memberCount;
    public String uri;
    /** TweetParser.modePublic or modePrivate. */
    public int mode;

    /** The owner. */
    public long userId;
    public String userName;
    public String screenName;
    public String profileImageUrl;
    public String iconFileName;
}
