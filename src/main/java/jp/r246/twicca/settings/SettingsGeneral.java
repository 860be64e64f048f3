/*
 * Loads the stored general preferences into one check box and five spinners, and on Save writes
 * them back and applies two of them at once. Most spinners store their selected position as an
 * int, so the order of each string-array resource is what the stored values mean; only the cache
 * location spinner is translated through cacheLocations to a StorageFlags value and back. Cancel
 * closes the screen without writing anything.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.AppConstants;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.StorageFlags;
import jp.r246.twicca.net.TwitterEndpoints;

/**
 * General settings: which Twitter API version to use, how long and where cached images are kept,
 * the font sizes of the timeline and the tweet editor, and the quote format.
 */
public class SettingsGeneral
    extends BaseActivity
    implements View.OnClickListener
{
    /** API 1.1 を使うチェックボックス */
    private CheckBox api11Check;
    /** キャッシュ保持期間スピナー */
    private Spinner cacheLifetimeSpinner;
    /** キャッシュ保存場所スピナー (StorageFlags の値と並ぶ) */
    private Spinner cacheLocationSpinner;
    /** タイムライン文字サイズスピナー */
    private Spinner timelineFontSizeSpinner;
    /** 投稿画面文字サイズスピナー */
    private Spinner statusUpdateFontSizeSpinner;
    /** 引用形式スピナー (R.array.QUOTE_TWEET_FORMAT_TEMPLATE の位置) */
    private Spinner quoteFormatSpinner;

    /** The stored "cache.location.image" values, parallel to R.array.CACHE_LOCATION. */
    private static int[] cacheLocations() {
        // Because the flag, not the position, is stored, reordering this array together with
        // R.array.CACHE_LOCATION keeps saved choices valid.
        return new int[] { StorageFlags.baseFlag, StorageFlags.mountedFlag, StorageFlags.externalSdFlag };
    }

    /**
     * Fills the spinner from a string-array resource and selects position, which callers read from
     * the stored index for that setting.
     */
    private Spinner setUpSpinner(int id, int entries, int position) {
        Spinner spinner = (Spinner)findViewById(id);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
        return spinner;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.SettingsSave:
            prefsEditor.putBoolean("general.api1_1", api11Check.isChecked());
            // The index into AppConstants.CACHE_LIFETIMES is stored.
            prefsEditor.putInt("cache.lifetime", cacheLifetimeSpinner.getSelectedItemPosition());
            // The spinner position indexes this array, so the resource must have no more rows than
            // it has entries; e.g. row 2 stores StorageFlags.externalSdFlag.
            int location = cacheLocations()[cacheLocationSpinner.getSelectedItemPosition()];
            prefsEditor.putInt("cache.location.image", location);
            prefsEditor.putInt("timeline.font_size", timelineFontSizeSpinner.getSelectedItemPosition());
            prefsEditor.putInt("status_update.font_size", statusUpdateFontSizeSpinner.getSelectedItemPosition());
            prefsEditor.putInt("status_update.qt_format.reply", quoteFormatSpinner.getSelectedItemPosition());
            prefsEditor.commit();
            // TwiccaApplication reads these two only at start, so they are applied here too.
            TwitterEndpoints.useApi11(api11Check.isChecked());
            TwiccaApplication.applyCacheLocation(getCacheDir(), location);
        // No break above: Save falls through here, so both buttons close the screen.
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

        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        // Save and Cancel share this activity as listener and are told apart by view id in
        // onClick.
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // The defaults are the ones the readers use.
        api11Check.setChecked(prefs.getBoolean("general.api1_1", true));
        cacheLifetimeSpinner = setUpSpinner(R.id.SettingsGeneralCacheLifetime, R.array.CACHE_LIFETIME,
                prefs.getInt("cache.lifetime", 4));
        // Maps the stored flag back to a row: e.g. a stored StorageFlags.mountedFlag selects row
        // 1; a value matching no entry leaves row 0, and if two entries were equal the later row
        // would win.
        int location = prefs.getInt("cache.location.image", AppConstants.defaultImageCacheLocation);
        int position = 0;
        for (int i = 0; i < cacheLocations().length; i++) {
            if (cacheLocations()[i] == location) position = i;
        }
        cacheLocationSpinner = setUpSpinner(R.id.SettingsGeneralCacheLocation, R.array.CACHE_LOCATION, position);
        timelineFontSizeSpinner = setUpSpinner(R.id.SettingsGeneralTimelineFontSize, R.array.TIMELINE_FONT_SIZE,
                prefs.getInt("timeline.font_size", 0));
        statusUpdateFontSizeSpinner = setUpSpinner(R.id.SettingsGeneralStatusUpdateFontSize,
                R.array.STATUS_UPDATE_FONT_SIZE, prefs.getInt("status_update.font_size", 0));
        quoteFormatSpinner = setUpSpinner(R.id.SettingsGeneralQuoteFormat, R.array.QUOTE_TWEET_FORMAT_TEMPLATE,
                prefs.getInt("status_update.qt_format.reply", 1));
    }
}
