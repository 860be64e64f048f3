/*
 * Edits post-composition preferences and switches the pic.twitter.com upload component on or off.
 * onCreate binds every widget, loads stored values and sets up three dependency rules. Enabling
 * pic upload forces send-after-upload checked and locked, async posting disables
 * refresh-after-post, and the three no-delete checkboxes are enabled only at over-140 position 2.
 * Save writes all values and commits, then compares the pic checkbox with the component's real
 * PackageManager state; a mismatch hands off to PicUploadToggleTask, and otherwise the screen
 * finishes. Cancel finishes without writing anything.
 */
package jp.r246.twicca.settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.media.pic.PicUploadDialog;

public class SettingsStatusUpdate extends BaseActivity implements
                                                 View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

  private EditText suffixText;
  private CheckBox addSuffixReplyCheck;
  private CheckBox addSuffixQuoteCheck;
  private CheckBox displayButtonsUpperCheck;
  private CheckBox dotReplySingleCheck;
  private CheckBox dotReplyPluralCheck;
  private CheckBox enablePicTwitterCheck;
  private CheckBox sendAfterUploadCheck;
  /**
   * Holds a position index into R.array.IMAGE_SIZE, saved as status_update.max_width_height.
   */
  private Spinner maxWidthHeightSpinner;
  private CheckBox dontSaveQuoteCheck;
  private CheckBox refreshAfterPostCheck;
  private CheckBox sendWhenHitEnterCheck;
  private CheckBox enableAutoCompleteCheck;
  private CheckBox enableAutoCapitalizeCheck;
  private CheckBox rememberGeotagCheck;
  /**
   * Holds a position index into R.array.OVER_140; only position 2 enables the no-delete
   * checkboxes.
   */
  private Spinner over140Spinner;
  private CheckBox noDeleteUrlCheck;
  private CheckBox noDeleteHashtagsCheck;
  private CheckBox noDeleteScreenNameCheck;
  private CheckBox getPageTitleCheck;
  private CheckBox postInAsyncCheck;


  // the "no delete" options only apply to the third over-140 mode
  private void updateDependentOptions() {
    // Example: selecting position 0 or 1 greys out the three checkboxes but keeps their checked
    // values, and Save still writes those values.
    boolean noDelete = false;
    if(this.over140Spinner.getSelectedItemPosition() == 2) {
      noDelete = true;
    }
    this.noDeleteHashtagsCheck.setEnabled(noDelete);
    this.noDeleteUrlCheck.setEnabled(noDelete);
    this.noDeleteScreenNameCheck.setEnabled(noDelete);
  }

  /**
   * This listener is registered on only two checkboxes; any other id falls out of the switch with
   * no change.
   */
  public void onCheckedChanged(CompoundButton button, boolean on) {
    switch(button.getId()) {
      case R.id.SettingsStatusUpdateEnablePicTwitterCom:
        if(on) {
          // The box is forced checked before it is disabled, so while pic upload is on it always
          // saves send_after_upload as true. Unchecking pic upload unlocks the box but leaves it
          // checked.
          this.sendAfterUploadCheck.setChecked(true);
          this.sendAfterUploadCheck.setEnabled(false);
        } else {
          this.sendAfterUploadCheck.setEnabled(true);
        }
        break;
      case R.id.SettingsStatusUpdatePostInAsync:
        if(on) {
          // Refresh-after-post keeps its checked value while disabled, and that value is still
          // saved.
          this.refreshAfterPostCheck.setEnabled(false);
        } else {
          this.refreshAfterPostCheck.setEnabled(true);
        }
        break;
    }
  }


  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.SettingsSave:
        // Each pref key here must match the one read in onCreate, or the saved value will not come
        // back when the screen reopens.
        this.prefsEditor.putString("status_update.suffix", this.suffixText.getText().toString());
        this.prefsEditor.putBoolean("status_update.add_suffix_reply", this.addSuffixReplyCheck.isChecked());
        // The quote checkbox is stored under add_suffix, the same key it is loaded from.
        this.prefsEditor.putBoolean("status_update.add_suffix", this.addSuffixQuoteCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.display_buttons_upper", this.displayButtonsUpperCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.dot_reply_single", this.dotReplySingleCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.dot_reply_plural", this.dotReplyPluralCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.send_after_upload", this.sendAfterUploadCheck.isChecked());
        // This saves a position, not a pixel size; the IMAGE_SIZE array decides what each position
        // means.
        this.prefsEditor.putInt("status_update.max_width_height", this.maxWidthHeightSpinner.getSelectedItemPosition());
        this.prefsEditor.putBoolean("recent_hashtags.dont_save_when_rt", this.dontSaveQuoteCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.refresh_after_post", this.refreshAfterPostCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.send_when_hit_enter", this.sendWhenHitEnterCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.enable_autocomplete", this.enableAutoCompleteCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.enable_auto_capitalize", this.enableAutoCapitalizeCheck.isChecked());
        this.prefsEditor.putBoolean("geotagging.remember", this.rememberGeotagCheck.isChecked());
        this.prefsEditor.putInt("status_update.over_140", this.over140Spinner.getSelectedItemPosition());
        this.prefsEditor.putBoolean("status_update.no_delete_url", this.noDeleteUrlCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.no_delete_screen_name", this.noDeleteScreenNameCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.no_delete_hashtag", this.noDeleteHashtagsCheck.isChecked());
        this.prefsEditor.putBoolean("share.get_page_title", this.getPageTitleCheck.isChecked());
        this.prefsEditor.putBoolean("status_update.post_async", this.postInAsyncCheck.isChecked());

        // Turning off geotag remembering deletes the stored last latitude and longitude in the
        // same commit.
        if(!this.rememberGeotagCheck.isChecked()) {
          this.prefsEditor.remove("geotagging.last_geotag_lat");
          this.prefsEditor.remove("geotagging.last_geotag_lng");
        }

        // The commit happens before the component check, so the saved values stand even when the
        // toggle task takes over.
        this.prefsEditor.commit();

        // toggle the pic.twitter.com upload component when its state changed
        PackageManager pkmg = this.getPackageManager();
        boolean toBeEnabled = this.enablePicTwitterCheck.isChecked();
        boolean isEnabledNow;
        // This is built from this activity's package and the PicUploadDialog class, the same
        // component name onCreate reads.
        int cs = pkmg.getComponentEnabledSetting(new ComponentName(this, PicUploadDialog.class));
        // Only the explicit ENABLED state counts as on. A component in its DEFAULT state reads as
        // off, so checking the box for it requests a change.
        isEnabledNow = (cs == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        // The component is changed only when the wanted state differs. The task then handles the
        // change, and return skips both finish calls below.
        if((toBeEnabled && !isEnabledNow) || (!toBeEnabled && isEnabledNow)) {
          new PicUploadToggleTask(this, this, new Boolean(toBeEnabled)).execute();
          return;
        }
        this.finish();
        break;
      // Cancel skips every write and reaches the finish call after the switch.
      case R.id.SettingsCancel:
        break;
      // Any other view id leaves the screen open.
      default:
        return;
    }
    this.finish();
  }


  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Be sure to call the super class.
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.settings_status_update);

    //get some widgets
    this.suffixText = (EditText)this.findViewById(R.id.SettingsStatusUpdateSuffix);
    this.addSuffixReplyCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateDoNotAddSuffixWhenReply);
    this.addSuffixQuoteCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateDoNotAddSuffixWhenQT);
    this.displayButtonsUpperCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateDisplayButtonsUpper);
    this.dotReplySingleCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateUseDotAtmarkWhenReplyToAUser);
    this.dotReplyPluralCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateUseDotAtMarkWhenReplyToPluralUsers);
    this.enablePicTwitterCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateEnablePicTwitterCom);
    this.sendAfterUploadCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateSendTweetUploadAMedia);
    this.dontSaveQuoteCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateDoNotSaveQT);
    this.refreshAfterPostCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateRefreshAfterPost);
    this.sendWhenHitEnterCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateSendWhenHitEnter);
    this.maxWidthHeightSpinner = (Spinner)this.findViewById(R.id.SettingsStatusUpdateMaxWidthHeight);
    this.enableAutoCompleteCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateEnableAutoComplete);
    this.enableAutoCapitalizeCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateEnableAutoCapitalize);
    this.rememberGeotagCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateRememberLastGeotag);
    this.over140Spinner = (Spinner)this.findViewById(R.id.SettingsStatusUpdateOver140);
    this.noDeleteUrlCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateNoDeleteURL);
    this.noDeleteHashtagsCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateNoDeleteHashtags);
    this.noDeleteScreenNameCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateNoDeleteScreenName);
    this.getPageTitleCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdateGetPageTitle);
    this.postInAsyncCheck = (CheckBox)this.findViewById(R.id.SettingsStatusUpdatePostInAsync);
    //assign event listener
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.IMAGE_SIZE, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.maxWidthHeightSpinner.setAdapter(adapter);
    ArrayAdapter<CharSequence> adapterOver140 = ArrayAdapter.createFromResource(this, R.array.OVER_140, android.R.layout.simple_spinner_item);
    adapterOver140.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    this.over140Spinner.setAdapter(adapterOver140);
    // Listeners are attached before the stored values are loaded below, so the setChecked calls
    // there can run onCheckedChanged as well.
    this.over140Spinner.setOnItemSelectedListener(this);
    this.enablePicTwitterCheck.setOnCheckedChangeListener(this);
    this.postInAsyncCheck.setOnCheckedChangeListener(this);
    // Save and Cancel are the only clicks routed to onClick.
    ImageButton saveButton = (ImageButton)this.findViewById(R.id.SettingsSave);
    ImageButton cancelButton = (ImageButton)this.findViewById(R.id.SettingsCancel);
    saveButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    //initialize widget states
    this.suffixText.setText(this.prefs.getString("status_update.suffix", ""));
    this.addSuffixReplyCheck.setChecked(this.prefs.getBoolean("status_update.add_suffix_reply", true));
    this.addSuffixQuoteCheck.setChecked(this.prefs.getBoolean("status_update.add_suffix", true));
    this.displayButtonsUpperCheck.setChecked(this.prefs.getBoolean("status_update.display_buttons_upper", false));
    this.dotReplySingleCheck.setChecked(this.prefs.getBoolean("status_update.dot_reply_single", false));
    this.dotReplyPluralCheck.setChecked(this.prefs.getBoolean("status_update.dot_reply_plural", true));

    // The pic checkbox reflects the component's PackageManager state, not a stored preference, so
    // it shows what is actually enabled.
    PackageManager pkmg = this.getPackageManager();
    int s = pkmg.getComponentEnabledSetting(new ComponentName(this, PicUploadDialog.class));
    this.enablePicTwitterCheck.setChecked(s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

    // With pic.twitter.com enabled, this shows send-after-upload checked and locked, as the
    // listener does.
    if(this.enablePicTwitterCheck.isChecked()) {
      this.sendAfterUploadCheck.setChecked(true);
      this.sendAfterUploadCheck.setEnabled(false);
    } else {
      // The stored send-after-upload value is used only while pic upload is off.
      this.sendAfterUploadCheck.setChecked(this.prefs.getBoolean("status_update.send_after_upload", false));
      this.sendAfterUploadCheck.setEnabled(true);
    }

    // Both spinners load positions: 1 is the default for the maximum image size, and 0 further
    // down is the default for over-140.
    this.maxWidthHeightSpinner.setSelection(this.prefs.getInt("status_update.max_width_height", 1));
    this.dontSaveQuoteCheck.setChecked(this.prefs.getBoolean("recent_hashtags.dont_save_when_rt", true));
    this.refreshAfterPostCheck.setChecked(this.prefs.getBoolean("status_update.refresh_after_post", false));
    this.sendWhenHitEnterCheck.setChecked(this.prefs.getBoolean("status_update.send_when_hit_enter", false));
    this.enableAutoCompleteCheck.setChecked(this.prefs.getBoolean("status_update.enable_autocomplete", true));
    // The auto-capitalize default comes from a boolean resource rather than a fixed value.
    this.enableAutoCapitalizeCheck.setChecked(this.prefs.getBoolean("status_update.enable_auto_capitalize", this.getResources().getBoolean(R.bool.ENABLE_AUTO_CAPITALIZE_DEFAULT)));
    this.rememberGeotagCheck.setChecked(this.prefs.getBoolean("geotagging.remember", false));
    this.over140Spinner.setSelection(this.prefs.getInt("status_update.over_140", 0));
    // The no-delete options default to checked; updateDependentOptions decides at the end whether
    // they are enabled.
    this.noDeleteUrlCheck.setChecked(this.prefs.getBoolean("status_update.no_delete_url", true));
    this.noDeleteHashtagsCheck.setChecked(this.prefs.getBoolean("status_update.no_delete_hashtag", true));
    this.noDeleteScreenNameCheck.setChecked(this.prefs.getBoolean("status_update.no_delete_screen_name", true));
    this.getPageTitleCheck.setChecked(this.prefs.getBoolean("share.get_page_title", false));
    // Loading async posting as checked can run the listener, which then disables
    // refresh-after-post.
    this.postInAsyncCheck.setChecked(this.prefs.getBoolean("status_update.post_async", false));

    // This direct call puts the no-delete checkboxes in the right state without waiting for the
    // spinner's selection callback.
    this.updateDependentOptions();
  }

  /**
   * This runs on every over-140 selection, so the no-delete states follow the spinner.
   */
  public void onItemSelected(AdapterView parent, View v, final int position, final long id) {
    updateDependentOptions();
  }

  public void onNothingSelected(AdapterView parent) {
  }

}
