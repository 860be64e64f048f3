/*
 * Callback through which an add-member request reports its HTTP status and list.
 */
package jp.r246.twicca.lists.members;

import jp.r246.twicca.lists.adapter.TwitterList;

/**
 * メンバー追加通知Callbackインタフェース<br>
 * メンバー追加完了時にこのインタフェースを通じてAddMemberTaskから通知される
 */
public interface MemberAddListener {
    void onMemberAdded(int statusCode, TwitterList list);
}
