/*
 * Edits search and local-trends preferences. onCreate loads the stored values into the widgets.
 * The region button opens AvailableLocationDialog with request code 1, and onActivityResult copies
 * the chosen region into regionWoeid and regionName. Saving writes every widget value through
 * prefsEditor, commits, clears the location trends cache when local trends are on, and then falls
 * through to finish; cancel finishes without writing. onCreate, onActivityResult and
 * onCheckedChanged all keep one rule: while local trends is checked, the region button is enabled,
 * and Save stays disabled until both region fields are non-null.
 */
package jp.r246.twicca.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.trends.AvailableLocationDialog;
import jp.r246.twicca.trends.Location2;
import jp.r246.twicca.trends.TrendsCache;

public class SettingsSearch extends BaseActivity implements
                                                 View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  private ImageButton saveButton;
  private Spinner languageSpinner;
  private CheckBox sendCurrentLocaleCheck;
  private CheckBox excludeRetweetsCheck;

  private Button selectRegionButton;
  private CheckBox useLocalTrendsCheck;
  private TextView regionNameView;

  /**
   * The region code and display name are shared by the dialog result, the button-state rule and
   * the save step; null means no region has been chosen or stored.
   */
  String regionWoeid;
  String regionName;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 matches the one used to open the dialog. On cancel the earlier region is
    // kept, but the button states below are still recomputed.
    if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // The result's code becomes the woeid, and its fullName becomes the name that is shown and
      // saved.
      Location2 r = (Location2)data.getSerializableExtra("jp.r246.twicca.LOCATION_AVAILABLE");
      this.regionWoeid = r.code;
      this.regionName = r.fullName;
    } 
    if(this.regionName != null) {
      this.regionNameView.setText(this.regionName);
    }

    // Example: with local trends checked, a stored name but no woeid disables Save. Unchecking
    // local trends re-enables Save whatever the region holds.
    if(this.useLocalTrendsCheck.isChecked()) {
      this.selectRegionButton.setEnabled(true);
      if(this.regionName == null || this.regionWoeid == null) {
        this.saveButton.setEnabled(false);
      } else {
        this.saveButton.setEnabled(true);
      }
    } else {
      this.selectRegionButton.setEnabled(false);
      this.saveButton.setEnabled(true);
    }
  }


  //override callbacks
  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onCheckedChanged(CompoundButton checkbox, boolean on) {
    if(on) {
      this.selectRegionButton.setEnabled(true);
      if(this.regionName == null || this.regionWoeid == null) {
        this.saveButton.setEnabled(false);
      } else {
        this.saveButton.setEnabled(true);
      }
    } else {
      this.selectRegionButton.setEnabled(false);
      this.saveButton.setEnabled(true);
    }
  }

  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.SettingsSave:
        this.prefsEditor.putBoolean("search.send_current_locale",
                          this.sendCurrentLocaleCheck.isChecked());
        this.prefsEditor.putBoolean("search.query.exclude_retweets",
                          this.excludeRetweetsCheck.isChecked());
        // The spinner position is stored, not a language value, so reordering SEARCH_LANGUAGE_NAME
        // changes what saved numbers mean.
        this.prefsEditor.putInt("search.language",
                          this.languageSpinner.getSelectedItemPosition());
        this.prefsEditor.putBoolean("trends.use_local_trends",
                          this.useLocalTrendsCheck.isChecked());
        // Removing the key rather than storing null lets onCreate's getString default of null
        // restore the no-region state.
        if(this.regionName == null) {
          this.prefsEditor.remove("trends.region.name");
        } else {
          this.prefsEditor.putString("trends.region.name", this.regionName);
        }
        if(this.regionWoeid == null) {
          this.prefsEditor.remove("trends.region.woeid");
        } else {
          this.prefsEditor.putString("trends.region.woeid", this.regionWoeid);
        }
        this.prefsEditor.commit();

        // The cache is cleared only while local trends stay on, so earlier cached location trends
        // are not reused after the region changes.
        if(this.useLocalTrendsCheck.isChecked()) {
          TrendsCache.getInstance(TrendsCache.TYPE_LOCATION).clear();
        }
        // falls through to close the screen after saving
      case R.id.SettingsCancel:
        this.finish();
        break;
      case R.id.SettingsSearchSelectRegion:
        Intent int1 = new Intent(this, AvailableLocationDialog.class);
        // The result comes back through onActivityResult with this same request code, 1.
        this.startActivityForResult(int1, 1);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Be sure to call the super class.
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.settings_search);

    //get widgets and assign a listener
    this.sendCurrentLocaleCheck = (CheckBox)this.findViewById(R.id.SettingsSearchSendCurrentLocale);
    this.languageSpinner = (Spinner)this.findViewById(R.id.SettingsSearchLang);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.SEARCH_LANGUAGE_NAME, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.languageSpinner.setAdapter(adapter);
    this.useLocalTrendsCheck = (CheckBox)this.findViewById(R.id.SettingsSearchUseLocalTrends);
    // The listener is set before the stored state is loaded below, so the later setChecked(true)
    // can also run onCheckedChanged.
    this.useLocalTrendsCheck.setOnCheckedChangeListener(this);
    this.excludeRetweetsCheck = (CheckBox)this.findViewById(R.id.SettingsSearchExcludeRetweets);
    this.regionNameView = (TextView)this.findViewById(R.id.SettingsSearchRegionName);
    this.selectRegionButton = (Button)this.findViewById(R.id.SettingsSearchSelectRegion);
    this.selectRegionButton.setOnClickListener(this);
    this.saveButton = (ImageButton)this.findViewById(R.id.SettingsSave);
    ImageButton cancelButton = (ImageButton)this.findViewById(R.id.SettingsCancel);
    this.saveButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    //initialize widget states
    this.sendCurrentLocaleCheck.setChecked(this.prefs.getBoolean("search.send_current_locale", false));
    this.excludeRetweetsCheck.setChecked(this.prefs.getBoolean("search.query.exclude_retweets", false));
    this.languageSpinner.setSelection(this.prefs.getInt("search.language", 0));
    boolean useLocalTrends = this.prefs.getBoolean("trends.use_local_trends", false);
    this.regionName = this.prefs.getString("trends.region.name", null);
    this.regionWoeid = this.prefs.getString("trends.region.woeid", null);
    if(this.regionName != null) {
      this.regionNameView.setText(this.regionName);
    }
    if(useLocalTrends) {
      this.useLocalTrendsCheck.setChecked(useLocalTrends);
      this.selectRegionButton.setEnabled(true);
      // With local trends on but either region value missing from the stored preferences, Save
      // starts disabled, so the user must pick a region first.
      if(this.regionName == null || this.regionWoeid == null) {
        this.saveButton.setEnabled(false);
      }
    } else {
      this.selectRegionButton.setEnabled(false);
    }
  }
}
