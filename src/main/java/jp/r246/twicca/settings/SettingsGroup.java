/*
 * Lets the user edit nine group names kept in the inherited preferences under the keys
 * group.1.name through group.9.name. onCreate binds the nine text fields and routes the save and
 * cancel buttons to this activity's onClick. It then fills each field from its stored name, or
 * with an empty string when none is stored. On save, onClick writes all nine fields back, commits
 * and closes; on cancel it closes without writing, so any edits are dropped.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

/**
 * ユーザーグループ名設定を表すActivityクラスです。
 */
public class SettingsGroup
    extends BaseActivity
    implements View.OnClickListener
{
    /** ユーザーグループ名No.1入力フィールド */
    private EditText groupName1;
    /** ユーザーグループ名No.2入力フィールド */
    private EditText groupName2;
    /** ユーザーグループ名No.3入力フィールド */
    private EditText groupName3;
    /** ユーザーグループ名No.4入力フィールド */
    private EditText groupName4;
    /** ユーザーグループ名No.5入力フィールド */
    private EditText groupName5;
    /** ユーザーグループ名No.6入力フィールド */
    private EditText groupName6;
    /** ユーザーグループ名No.7入力フィールド */
    private EditText groupName7;
    /** ユーザーグループ名No.8入力フィールド */
    private EditText groupName8;
    /** ユーザーグループ名No.9入力フィールド */
    private EditText groupName9;

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id alone decides whether to save before
        // closing.
        switch(v.getId()) {
        case R.id.SettingsSave:
            // Field N is written to key group.N.name exactly as typed; a cleared field stores an
            // empty string rather than removing the key.
            prefsEditor.putString("group.1.name", groupName1.getText().toString());
            prefsEditor.putString("group.2.name", groupName2.getText().toString());
            prefsEditor.putString("group.3.name", groupName3.getText().toString());
            prefsEditor.putString("group.4.name", groupName4.getText().toString());
            prefsEditor.putString("group.5.name", groupName5.getText().toString());
            prefsEditor.putString("group.6.name", groupName6.getText().toString());
            prefsEditor.putString("group.7.name", groupName7.getText().toString());
            prefsEditor.putString("group.8.name", groupName8.getText().toString());
            prefsEditor.putString("group.9.name", groupName9.getText().toString());
            // There is no break after the commit, so a save falls into the cancel case and the
            // activity finishes once the names are written.
            prefsEditor.commit();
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
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.settings_group);

        groupName1 = (EditText)findViewById(R.id.SettingsGroup1);
        groupName2 = (EditText)findViewById(R.id.SettingsGroup2);
        groupName3 = (EditText)findViewById(R.id.SettingsGroup3);
        groupName4 = (EditText)findViewById(R.id.SettingsGroup4);
        groupName5 = (EditText)findViewById(R.id.SettingsGroup5);
        groupName6 = (EditText)findViewById(R.id.SettingsGroup6);
        groupName7 = (EditText)findViewById(R.id.SettingsGroup7);
        groupName8 = (EditText)findViewById(R.id.SettingsGroup8);
        groupName9 = (EditText)findViewById(R.id.SettingsGroup9);

        ImageButton save = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        // Registering this activity on both buttons is what makes onClick receive their ids.
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Loading happens after the fields are bound; the empty-string default makes an unnamed
        // group show a blank field, which saves back as an empty string.
        groupName1.setText(prefs.getString("group.1.name", ""));
        groupName2.setText(prefs.getString("group.2.name", ""));
        groupName3.setText(prefs.getString("group.3.name", ""));
        groupName4.setText(prefs.getString("group.4.name", ""));
        groupName5.setText(prefs.getString("group.5.name", ""));
        groupName6.setText(prefs.getString("group.6.name", ""));
        groupName7.setText(prefs.getString("group.7.name", ""));
        groupName8.setText(prefs.getString("group.8.name", ""));
        groupName9.setText(prefs.getString("group.9.name", ""));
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
