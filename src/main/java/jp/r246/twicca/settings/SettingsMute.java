/*
 * Edits the mute settings: hiding retweets, plus user, word and source filters kept as raw text.
 * onCreate binds the four controls and loads them from preferences. Save writes all four, commits,
 * and asks TimelineFilter to rebuild its patterns before closing. Cancel closes with no write and
 * no rebuild.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.timelines.filter.TimelineFilter;

/**
 * ミュートに関する設定を行うActivityクラスです。
 */
public class SettingsMute
    extends BaseActivity
    implements View.OnClickListener
{
    /** リツイートの非表示の設定のチェックボックス */
    private CheckBox hideRetweetCheck;
    /** ユーザーフィルタの設定 */
    private EditText userFilterField;
    /** 単語フィルタの設定 */
    private EditText wordFilterField;
    /** ソースフィルタの設定 */
    private EditText sourceFilterField;

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.SettingsSave:
            prefsEditor.putBoolean("timeline.hidden_retweet", hideRetweetCheck.isChecked());
            // Filter text is stored exactly as typed, with no trimming or splitting here.
            prefsEditor.putString("filter.user", userFilterField.getText().toString());
            prefsEditor.putString("filter.words", wordFilterField.getText().toString());
            prefsEditor.putString("filter.source", sourceFilterField.getText().toString());
            // The commit runs before the pattern rebuild, so anything the rebuild reads from
            // preferences already holds the new values.
            prefsEditor.commit();

            // ミュート設定を再構築する
            TimelineFilter.rebuildPatterns(this);
        // The save case has no break, so it falls through here and the activity closes after the
        // rebuild.
        case R.id.SettingsCancel:
            finish();
            break;
        }
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.activity.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_mute);

        // Fields must be bound before the loading below and before onClick reads them.
        hideRetweetCheck    = (CheckBox)findViewById(R.id.SettingsFilterHideRetweet);
        userFilterField   = (EditText)findViewById(R.id.SettingsFilterUser);
        wordFilterField   = (EditText)findViewById(R.id.SettingsFilterWord);
        sourceFilterField = (EditText)findViewById(R.id.SettingsFilterSource);

        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Unset values show as an unchecked box and empty filters.
        hideRetweetCheck.setChecked(prefs.getBoolean("timeline.hidden_retweet", false));
        userFilterField.setText(prefs.getString("filter.user", ""));
        wordFilterField.setText(prefs.getString("filter.words", ""));
        sourceFilterField.setText(prefs.getString("filter.source", ""));
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.activity.BaseActivity#onStart()
     */
    @Override
    public void onStart()
    {
        // Only delegates to the base activity.
        super.onStart();
    }

}
