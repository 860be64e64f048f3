/*
 * Edits timeline and hardware-key preferences. onCreate binds the widgets, gives each spinner an
 * adapter over its resource array and loads the stored values. Save writes them all, commits and
 * falls through to finish, while Cancel only finishes. Key spinners translate through two int
 * arrays: KEY_FUNCTIONS_TIMELINE_LOAD maps a stored value to a spinner position, and
 * KEY_FUNCTIONS_TIMELINE_SAVE maps a position back to a stored value, so the two must stay inverse
 * to each other. The stop-auto-paging box is stored inverted and can be changed only while auto
 * paging is checked.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

public class SettingsTimeline extends BaseActivity implements
												 View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private CheckBox moveToTopCheck;
  private CheckBox getTweetsWhenSwitchCheck;
  private Spinner scrollPositionSpinner;
  private Spinner maxDownloadSpinner;
  private CheckBox enableAutoPagingCheck;
  private CheckBox changeColorOnReadCheck;
  private CheckBox displayLineFeedCheck;
  /**
   * This box is saved inverted as timeline.use_auto_pager.always: checked stores false.
   */
  private CheckBox stopAutoPagingCheck;

  private Spinner volumeUpSpinner;
  private Spinner volumeDownSpinner;
  private Spinner searchKeySpinner;
  private Spinner cameraKeySpinner;
  private Spinner iconResolutionSpinner;

	//override callbacks
	@Override
	public void onCheckedChanged(CompoundButton checkbox, boolean on) {
    // Only the auto-paging checkbox has this listener, but the id check keeps any other box from
    // affecting the stop box.
    if(checkbox.getId() == R.id.SettingsTimelineEnableAutoPaging) {
      if(on) {
        this.stopAutoPagingCheck.setEnabled(true);        
      } else {
        // Unchecking clears the stop box first, so saving with auto paging off always stores
        // use_auto_pager.always as true.
        this.stopAutoPagingCheck.setChecked(false);
        this.stopAutoPagingCheck.setEnabled(false);
      }
    }
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.SettingsSave:
        // This table is indexed by spinner position: choosing position i stores keyFuncs[i], so it
        // needs at least as many entries as KEY_FUNCTIONS_TIMELINE has items.
        final int[] keyFuncs = this.getResources().getIntArray(R.array.KEY_FUNCTIONS_TIMELINE_SAVE);

        this.prefsEditor.putBoolean("timeline.get_new_tweets_when_switch_timeline",
                          this.getTweetsWhenSwitchCheck.isChecked());
				this.prefsEditor.putBoolean("timeline.move_to_top_when_switch_timeline",
                          this.moveToTopCheck.isChecked());
        // Scroll position and max download count are stored as spinner positions, not as counts.
        this.prefsEditor.putInt("timeline.scroll_position_refreshing",
                          this.scrollPositionSpinner.getSelectedItemPosition());
        this.prefsEditor.putInt("timeline.max_download_num",
                          this.maxDownloadSpinner.getSelectedItemPosition());
        this.prefsEditor.putBoolean("timeline.use_auto_pager",
                          this.enableAutoPagingCheck.isChecked());
        // Example: a checked stop box saves always as false, and an unchecked one saves it as
        // true.
        this.prefsEditor.putBoolean("timeline.use_auto_pager.always",
                          !this.stopAutoPagingCheck.isChecked());
        this.prefsEditor.putBoolean("timeline.change_color_on_read",
                          this.changeColorOnReadCheck.isChecked());
        // The four key spinners share one save table, so two keys can hold the same function
        // value.
        this.prefsEditor.putInt("button.volume_up", keyFuncs[this.volumeUpSpinner.getSelectedItemPosition()]);
        this.prefsEditor.putInt("button.volume_down", keyFuncs[this.volumeDownSpinner.getSelectedItemPosition()]);
        this.prefsEditor.putInt("button.search", keyFuncs[this.searchKeySpinner.getSelectedItemPosition()]);
        this.prefsEditor.putInt("button.camera", keyFuncs[this.cameraKeySpinner.getSelectedItemPosition()]);
        // Icon resolution is also saved as a plain position into ICON_RESOLUSION.
        this.prefsEditor.putInt("timeline.icon.resolution", this.iconResolutionSpinner.getSelectedItemPosition());
        this.prefsEditor.putBoolean("timeline.display_line_feed", this.displayLineFeedCheck.isChecked());
        this.prefsEditor.commit();
        // falls through to close the screen after saving
			case R.id.SettingsCancel:
				this.finish(); 
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Be sure to call the super class.
		super.onCreate(savedInstanceState);
 
		this.setContentView(R.layout.settings_timeline);

		//get widgets and assign a listener
		this.moveToTopCheck = (CheckBox)this.findViewById(R.id.SettingsTimelineMoveToTopWhenSwitchTimeline);
    this.getTweetsWhenSwitchCheck = (CheckBox)this.findViewById(R.id.SettingsTimelineGetTweetsWhenSwitchTimeline);
    this.maxDownloadSpinner = (Spinner)this.findViewById(R.id.SettingsTimelineNumberOfMaxTweets);
    this.scrollPositionSpinner = (Spinner)this.findViewById(R.id.SettingsTimelineScrollPosition);
    this.enableAutoPagingCheck = (CheckBox)this.findViewById(R.id.SettingsTimelineEnableAutoPaging);
    // The listener is attached before the stored values are loaded, so loading auto paging as
    // unchecked can run onCheckedChanged.
    this.enableAutoPagingCheck.setOnCheckedChangeListener(this);
    this.stopAutoPagingCheck = (CheckBox)this.findViewById(R.id.SettingsTimelineReadStopAutopaging);
    this.changeColorOnReadCheck = (CheckBox)this.findViewById(R.id.SettingsTimelineReadChangeColor);
    this.volumeUpSpinner = (Spinner)this.findViewById(R.id.SettingsTimelineVolumeUp);
    this.volumeDownSpinner = (Spinner)this.findViewById(R.id.SettingsTimelineVolumeDown);
    this.searchKeySpinner = (Spinner)this.findViewById(R.id.SettingsTimelineSearch);
    this.cameraKeySpinner = (Spinner)this.findViewById(R.id.SettingsTimelineCamera);
    this.iconResolutionSpinner = (Spinner)this.findViewById(R.id.SettingsTimelineIconResolusion);
    this.displayLineFeedCheck = (CheckBox)this.findViewById(R.id.CheckDisplayLineFeed);

    // Max-download positions index MAX_TWEETS_WHEN_DOWNLOAD, and the number saved is the position.
    ArrayAdapter<CharSequence> numberOfTweetsAdapter = ArrayAdapter.createFromResource(this, R.array.MAX_TWEETS_WHEN_DOWNLOAD, android.R.layout.simple_spinner_item);
    numberOfTweetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.maxDownloadSpinner.setAdapter(numberOfTweetsAdapter);

    
    // Each key spinner gets its own adapter over the same KEY_FUNCTIONS_TIMELINE list, so its
    // positions line up with both translation tables.
    ArrayAdapter<CharSequence> volumeUpAdapter = ArrayAdapter.createFromResource(this, R.array.KEY_FUNCTIONS_TIMELINE, android.R.layout.simple_spinner_item);
    volumeUpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.volumeUpSpinner.setAdapter(volumeUpAdapter);

    ArrayAdapter<CharSequence> volumeDownAdapter = ArrayAdapter.createFromResource(this, R.array.KEY_FUNCTIONS_TIMELINE, android.R.layout.simple_spinner_item);
    volumeDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.volumeDownSpinner.setAdapter(volumeDownAdapter);

    ArrayAdapter<CharSequence> searchKeyAdapter = ArrayAdapter.createFromResource(this, R.array.KEY_FUNCTIONS_TIMELINE, android.R.layout.simple_spinner_item);
    searchKeyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.searchKeySpinner.setAdapter(searchKeyAdapter);

    ArrayAdapter<CharSequence> cameraKeyAdapter = ArrayAdapter.createFromResource(this, R.array.KEY_FUNCTIONS_TIMELINE, android.R.layout.simple_spinner_item);
    cameraKeyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.cameraKeySpinner.setAdapter(cameraKeyAdapter);

    // The order of SCROLL_POSITION decides what a saved scroll_position_refreshing value means.
    ArrayAdapter<CharSequence> scrollPositionAdapter = ArrayAdapter.createFromResource(this, R.array.SCROLL_POSITION, android.R.layout.simple_spinner_item);
    scrollPositionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.scrollPositionSpinner.setAdapter(scrollPositionAdapter);

    ArrayAdapter<CharSequence> iconResolutionAdapter = ArrayAdapter.createFromResource(this, R.array.ICON_RESOLUSION, android.R.layout.simple_spinner_item);
    iconResolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.iconResolutionSpinner.setAdapter(iconResolutionAdapter);



		ImageButton saveButton = (ImageButton)this.findViewById(R.id.SettingsSave);
		ImageButton cancelButton = (ImageButton)this.findViewById(R.id.SettingsCancel);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		//initialize widget states
		final int[] keyFuncs = this.getResources().getIntArray(R.array.KEY_FUNCTIONS_TIMELINE_LOAD);
		this.moveToTopCheck.setChecked(this.prefs.getBoolean("timeline.move_to_top_when_switch_timeline", true));
    this.getTweetsWhenSwitchCheck.setChecked(this.prefs.getBoolean("timeline.get_new_tweets_when_switch_timeline", false));
    this.scrollPositionSpinner.setSelection(this.prefs.getInt("timeline.scroll_position_refreshing", 0));
    this.maxDownloadSpinner.setSelection(this.prefs.getInt("timeline.max_download_num", 0));
    this.enableAutoPagingCheck.setChecked(this.prefs.getBoolean("timeline.use_auto_pager", true));
    // The load is inverted as well: with no stored value, always defaults to false and the stop
    // box starts checked.
    this.stopAutoPagingCheck.setChecked(!this.prefs.getBoolean("timeline.use_auto_pager.always", false));
    // This applies the listener's enabled rule to the loaded state, so while auto paging is off
    // the stop box cannot be changed.
    this.stopAutoPagingCheck.setEnabled(this.enableAutoPagingCheck.isChecked());
    this.changeColorOnReadCheck.setChecked(this.prefs.getBoolean("timeline.change_color_on_read", true));
    // Example: a stored volume_up value v selects position keyFuncs[v], and saving that position
    // writes the save table's entry for it back.
    this.volumeUpSpinner.setSelection(keyFuncs[this.prefs.getInt("button.volume_up", 1)]);
    this.volumeDownSpinner.setSelection(keyFuncs[this.prefs.getInt("button.volume_down", 2)]);
    this.searchKeySpinner.setSelection(keyFuncs[this.prefs.getInt("button.search", 9)]);
    this.cameraKeySpinner.setSelection(keyFuncs[this.prefs.getInt("button.camera", 8)]);
    // The default icon resolution position comes from an integer resource.
    this.iconResolutionSpinner.setSelection(this.prefs.getInt("timeline.icon.resolution",this.getResources().getInteger(R.integer.DEFAULT_ICON_SIZE)));

    // Line feeds are shown by default.
    this.displayLineFeedCheck.setChecked(this.prefs.getBoolean("timeline.display_line_feed", true));
	}
}
