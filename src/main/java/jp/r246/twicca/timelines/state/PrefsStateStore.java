/*
 * Keeps timeline state in SharedPreferences. The constructor picks a preferences file per key and
 * per account and loads three values into a StateData; setters change only that copy, and save
 * writes all three back and commits.
 */
package jp.r246.twicca.timelines.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferencesへの状態保存
 */
public final class PrefsStateStore extends StateStore {
    private StateData state;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefsStateStore(Context context, String key) {
        final SharedPreferences prefs = context.getSharedPreferences("twicca", 0);

        // The current account id is read from the shared "twicca" preferences, with -1 when none
        // is stored.
        final long currentUserId = prefs.getLong("account.user.id", -1);

        // ユーザID接尾辞を加える
        if (currentUserId > 0) {
            // E.g. key "home" with user id 42 uses the preferences file "home.42"; without a
            // positive id the bare key is used.
            this.prefs = context.getSharedPreferences(key + "." + String.valueOf(currentUserId), Context.MODE_PRIVATE);
        } else {
            this.prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        }

        // One editor is kept and reused by every save call.
        this.editor = this.prefs.edit();

        this.state = new StateData();

        // Values never saved read as 0.
        this.state.latestId = this.prefs.getLong("status_id.latest", 0);
        this.state.readId = this.prefs.getLong("status_id.read", 0);
        this.state.scrollPosition = this.prefs.getInt("timeline.scroll_position", 0);
    }

    @Override
    public long getLatestId() {
        return this.state.latestId;
    }

    @Override
    public void setScrollPosition(int position) {
        this.state.scrollPosition = position;
    }

    @Override
    public void setLatestId(long newId) {
        this.state.latestId = newId;
    }

    @Override
    public long getReadId() {
        return this.state.readId;
    }

    @Override
    public void setReadId(long readId) {
        this.state.readId = readId;
    }

    @Override
    public int getScrollPosition() {
        return this.state.scrollPosition;
    }

    @Override
    public void save() {
        this.editor.putLong("status_id.latest", this.state.latestId);
        this.editor.putLong("status_id.read", this.state.readId);
        this.editor.putInt("timeline.scroll_position", this.state.scrollPosition);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded; the result is not checked.
        this.editor.commit();
    }
}
