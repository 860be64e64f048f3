/*
 * Holds one parsed feed entry, filled in field by field by FeedLoader.
 */
package jp.r246.twicca.twitterstatus;

public final class FeedItem {
    public String title;
    public String description;
    public String link;
    public String pubDate;
    public long timestamp;
}
