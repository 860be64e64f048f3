package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.TwitterEndpoints;

/**
 * General settings: which Twitter API version to use and how long cached images are kept.
 */
public class SettingsGeneral
    extends BaseActivity
    implements View.OnClickListener
{
    /** API 1.1 を使うチェックボックス */
    private CheckBox api11Check;
    /** キャッシュ保持期間スピナー */
    private Spinner cacheLifetimeSpinner;

    @Override
    public void onClick(View v) {
        // Save commits and then falls through to finish, so both buttons close the screen.
        switch(v.getId()) {
        case R.id.SettingsSave:
            prefsEditor.putBoolean("general.api1_1", api11Check.isChecked());
            // The index into AppConstants.CACHE_LIFETIMES is stored.
            prefsEditor.putInt("cache.lifetime", cacheLifetimeSpinner.getSelectedItemPosition());
            prefsEditor.commit();
            TwitterEndpoints.useV1(api11Check.isChecked());
        case R.id.SettingsCancel:
            finish();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_general);

        api11Check = (CheckBox)findViewById(R.id.SettingsGeneralApi11);
        cacheLifetimeSpinner = (Spinner)findViewById(R.id.SettingsGeneralCacheLifetime);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.CACHE_LIFETIME, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cacheLifetimeSpinner.setAdapter(adapter);

        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // The defaults are the ones the readers use.
        api11Check.setChecked(prefs.getBoolean("general.api1_1", true));
        cacheLifetimeSpinner.setSelection(prefs.getInt("cache.lifetime", 4));
    }
}
