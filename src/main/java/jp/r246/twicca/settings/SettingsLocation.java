/*
 * Edits two location preferences: the positioning system chosen from the POSITIONING_SYSTEM array
 * and whether the screen stays on while GPS is used. onCreate fills the spinner from the array,
 * then shows the stored values. Save writes both and commits, and both buttons close the screen.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

/**
 * 位置情報に関する設定を行うActivityクラスです。
 */
public class SettingsLocation
    extends BaseActivity
    implements View.OnClickListener
{
    /** 測位システムスピナー */
    private Spinner positioningSpinner;
    /** GPS使用時に画面を点灯したままにするチェックボックス */
    private CheckBox keepScreenOnGpsCheck;


    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.SettingsSave:
            // The spinner's position, not its label, is stored, so reordering POSITIONING_SYSTEM
            // changes what saved values mean.
            prefsEditor.putInt("location.positioning_system", positioningSpinner.getSelectedItemPosition());
            prefsEditor.putBoolean("location.keep_screen_on_gps", keepScreenOnGpsCheck.isChecked());
            // No break follows, so after committing, a save falls into the cancel case and
            // finishes.
            prefsEditor.commit();
        case R.id.SettingsCancel:
            finish();
            break;
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_location);

        positioningSpinner  = (Spinner)findViewById(R.id.SettingsLocationSystem);
        keepScreenOnGpsCheck = (CheckBox)findViewById(R.id.SettingsLocationKeepScreenGPS);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.POSITIONING_SYSTEM, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        positioningSpinner.setAdapter(adapter);

        // Both buttons report to onClick, which tells them apart by view id.
        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // This selection must follow setAdapter, since the spinner has no items to select before
        // the adapter is set; the stored index defaults to 0 and the checkbox to false.
        positioningSpinner.setSelection(prefs.getInt("location.positioning_system", 0));
        keepScreenOnGpsCheck.setChecked(prefs.getBoolean("location.keep_screen_on_gps", false));
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        // Only delegates to the superclass.
        super.onStart();
    }

}
