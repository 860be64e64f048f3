/*
 * Shows the lists a given user has been added to. It reuses the base lists activity's paging and
 * appends a screen_name parameter to both first-page and next-page requests. The screen name comes
 * from the launching intent in onCreate, and without it the activity finishes right after being
 * created.
 */
package jp.r246.twicca.lists.memberships;

import android.content.Intent;
import android.os.Bundle;

import jp.r246.twicca.lists.BaseListsActivity;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;

/**
 * ユーザーが追加されているリストの一覧表示
 */
public class ListMemberships extends BaseListsActivity
{
    /**
     * Taken from the intent extra; stays null when the extra is absent.
     */
    private String screenName;

    @Override
    public final int getLayoutResId() {
        return jp.r246.twicca.R.layout.lists_memberships;
    }

    @Override
    protected final String buildTwitterUrl()
    {
        return "http://twitter.com/" + screenName + "/lists/memberships";
    }

    @Override
    public final String getRequestKey()
    {
        return TwitterEndpoints.listMembershipsUrl();
    }

    @Override
    public final OAuthSigner buildFirstPageParams()
    {
        // The parameters built by the base class are extended, not replaced, so its paging values
        // stay in place.
        OAuthSigner params = super.buildFirstPageParams();
        params.addParameter("screen_name", screenName);
        return params;
    }

    @Override
    public final OAuthSigner buildNextPageParams()
    {
        OAuthSigner params = super.buildNextPageParams();
        params.addParameter("screen_name", screenName);
        return params;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // Read before super.onCreate so any overridden hook the base class calls during creation
        // already sees the screen name.
        if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            screenName = intent.getStringExtra("jp.r246.twicca.USER_SCREEN_NAME");
        }
        super.onCreate(savedInstanceState);
        if (intent.hasExtra("jp.r246.twicca.USER_SCREEN_NAME")) {
            setTitle(getString(jp.r246.twicca.R.string.TWICCA_LISTS_FOLLOWING_SCREEN_NAME)
                    .replace("%%screen_name%%", "@" + screenName));

        } else {
            finish();
        }
    }
}
