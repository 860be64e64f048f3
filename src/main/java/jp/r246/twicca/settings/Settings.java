/*
 * Shows a plain list of the settings screens and opens the one tapped. Row labels come from the
 * string-array resource and the target classes from SCREENS, matched only by index, so the two
 * must keep the same length and order.
 */
package jp.r246.twicca.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.bonus.ExperimentalFeatures;

/**
 * Settings menu: one row per settings screen, labelled by R.array.SETTINGS_MENU in the same order
 * as SCREENS.
 */
public class Settings extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Index i here is row i of R.array.SETTINGS_MENU; a menu row with no entry here would make the
     * tap throw ArrayIndexOutOfBoundsException.
     */
    private static final Class[] SCREENS = new Class[] {
        SettingsAccountManage.class,
        SettingsGeneral.class,
        SettingsTimeline.class,
        SettingsStatusUpdate.class,
        SettingsNotification.class,
        SettingsMute.class,
        SettingsGroup.class,
        SettingsSearch.class,
        SettingsLocation.class,
        SettingsPreview.class,
        SettingsPlugin.class,
        SettingsProfile.class,
        ExperimentalFeatures.class,
        SettingsKey.class,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        list.setAdapter(ArrayAdapter.createFromResource(this, R.array.SETTINGS_MENU, android.R.layout.simple_list_item_1));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position picks the class directly, e.g. position 0 opens
        // SettingsAccountManage and position 12 opens ExperimentalFeatures.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
