/*
 * Plain holder for one stored account: id, screen name, access tokens and three flags.
 */
package jp.r246.twicca.profile.accounts;

public final class Account {
    public long id;
    public String screenName;
    public String accessToken;
    public String accessTokenSecret;
    public boolean flagOne;
    public boolean flagTwo;
    public boolean flagThree;
}
