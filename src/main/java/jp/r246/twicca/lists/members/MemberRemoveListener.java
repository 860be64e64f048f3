/*
 * Callback through which a remove-member request reports its HTTP status and list.
 */
package jp.r246.twicca.lists.members;

import jp.r246.twicca.lists.adapter.TwitterList;

/**
 * メンバー削除通知Callbackインタフェース<br>
 * メンバー削除完了時にこのインタフェースを通じてRemoveMemberTaskから通知される
 */
public interface MemberRemoveListener {
    void onMemberRemoved(int statusCode, TwitterList list);
}
