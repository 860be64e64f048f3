/*
 * Edits notification settings in two groups, each with its own targets and delivery methods:
 * regular checks, driven by the check-interval spinner, and refresh notifications. It also covers
 * a status-bar display option, a ringtone and an LED colour. updateControlStates is the single
 * place that decides which controls and the save button are enabled; onCreate, every registered
 * checkbox except the always-display one, and each check-interval selection call it. The chosen
 * ringtone lives only in ringtoneUri between the picker result and save. Saving writes every
 * control, resets both trigger times, commits, reschedules polling and rebuilds notifications
 * before closing.
 */
package jp.r246.twicca.settings;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.polling.PollingService;

/**
 * 通知に関する設定を行うActivityクラスです。
 */
public class SettingsNotification
    extends BaseActivity
    implements AdapterView.OnItemSelectedListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * Request code that marks a result as coming from the ringtone picker; it is static, so every
     * instance shares it.
     */
    private static int requestCode = 1;

    /** 常に通知バーに表示するチェックボックス */
    private CheckBox alwaysDisplayCheck;
    /** 通知バーからのアプリ起動時の動作スピナー */
    private Spinner launchedFromSpinner;
    /** ポーリング間隔スピナー */
    private Spinner checkIntervalSpinner;

    /** 確認対象：ホーム チェックボックス */
    private CheckBox homeTargetCheck;
    /** 確認対象：リプライ チェックボックス */
    private CheckBox mentionsTargetCheck;
    /** 確認対象：ダイレクトメッセージ チェックボックス */
    private CheckBox directMessagesTargetCheck;

    /** 確認対象(リフレッシュ通知)：ホーム チェックボックス */
    private CheckBox homeRefreshCheck;
    /** 確認対象(リフレッシュ通知)：リプライ チェックボックス */
    private CheckBox mentionsRefreshCheck;
    /** 確認対象(リフレッシュ通知)：ダイレクトメッセージ チェックボックス */
    private CheckBox directMessagesRefreshCheck;

    /** 通知方法："着信音"チェックボックス */
    private CheckBox ringtoneMethodCheck;
    /** 通知方法："LED"チェックボックス */
    private CheckBox ledMethodCheck;
    /** 通知方法："バイブレーション"チェックボックス */
    private CheckBox vibrateMethodCheck;

    /** 通知方法："着信音"チェックボックス（リフレッシュ通知） */
    private CheckBox ringtoneRefreshCheck;
    /** 通知方法："LED"チェックボックス（リフレッシュ通知） */
    private CheckBox ledRefreshCheck;
    /** 通知方法："バイブレーション"チェックボックス（リフレッシュ通知） */
    private CheckBox vibrateRefreshCheck;

    /** 通知音の設定 */
    private Uri ringtoneUri;

    /** 通知音の設定(Display用) */
    private TextView ringtoneTitleView;
    /** 通知音の設定(RingtonePicker) */
    private Button ringtoneButton;

    /** LED点灯色設定スピナー */
    private Spinner ledColorSpinner;

    /** 保存ボタン */
    private ImageButton saveButton;

    /**
     * コントロールの状態を設定します。
     */
    private final void updateControlStates() {
        // checkIntervalSpinner が "Disable" の場合、確認対象と通知方法は無効
        // "Disable"以外の場合、確認対象の値、通知方法の値でコントロールを有効化。
        boolean enableMethod = true;
        // Position 0 of the check-interval spinner turns regular checks off: targets and methods
        // are greyed out and enableMethod is false. The ringtone controls and save button set in
        // this branch are only provisional, since the block further down decides them again.
        if (checkIntervalSpinner.getSelectedItemPosition() == 0) {
            homeTargetCheck.setEnabled(false);
            mentionsTargetCheck.setEnabled(false);
            directMessagesTargetCheck.setEnabled(false);

            ringtoneMethodCheck.setEnabled(false);
            ledMethodCheck.setEnabled(false);
            vibrateMethodCheck.setEnabled(false);

            ringtoneTitleView.setEnabled(false);
            ringtoneButton.setEnabled(false);

            saveButton.setEnabled(true);

            enableMethod = false;
        }
        else {
            homeTargetCheck.setEnabled(true);
            mentionsTargetCheck.setEnabled(true);
            directMessagesTargetCheck.setEnabled(true);

            // Regular methods count as active only when at least one target is checked; for
            // example, with home, mentions and direct messages all unchecked, the three method
            // boxes are disabled and enableMethod stays false.
            enableMethod = false;

            if (!homeTargetCheck.isChecked()
                    && !mentionsTargetCheck.isChecked()
                    && !directMessagesTargetCheck.isChecked()) {
                ringtoneMethodCheck.setEnabled(false);
                ledMethodCheck.setEnabled(false);
                vibrateMethodCheck.setEnabled(false);
            }
            else {
                ringtoneMethodCheck.setEnabled(true);
                ledMethodCheck.setEnabled(true);
                vibrateMethodCheck.setEnabled(true);
                enableMethod = true;
            }
        }

        // Refresh notifications do not depend on the check interval; their methods are enabled
        // only when at least one refresh target is checked.
        boolean enableRefreshMethod = true;
        if (!homeRefreshCheck.isChecked()
                && !mentionsRefreshCheck.isChecked()
                && !directMessagesRefreshCheck.isChecked())
        {
            ringtoneRefreshCheck.setEnabled(false);
            ledRefreshCheck.setEnabled(false);
            vibrateRefreshCheck.setEnabled(false);
            enableRefreshMethod = false;
        }
        else {
            ringtoneRefreshCheck.setEnabled(true);
            ledRefreshCheck.setEnabled(true);
            vibrateRefreshCheck.setEnabled(true);
            enableRefreshMethod = true;
        }

        // The ringtone controls are enabled when a ringtone box is checked in a group whose
        // methods are active. Example: interval at position 0 with refresh mentions and refresh
        // ringtone checked gives enableMethod false and enableRefreshMethod true, so the picker is
        // enabled. With ringtoneUri null, save is then disabled until a ringtone is picked.
        if ((ringtoneMethodCheck.isChecked() && enableMethod)
                || (ringtoneRefreshCheck.isChecked() && enableRefreshMethod))
        {
            ringtoneTitleView.setEnabled(true);
            ringtoneButton.setEnabled(true);
            if (ringtoneUri == null) {
                saveButton.setEnabled(false);
            }
            else {
                saveButton.setEnabled(true);
            }
        }
        else {
            ringtoneTitleView.setEnabled(false);
            ringtoneButton.setEnabled(false);

            saveButton.setEnabled(true);
        }

        // The LED colour spinner follows the same rule as the ringtone controls, using the two LED
        // boxes, but never touches the save button; vibration boxes are only enabled or disabled
        // and affect no other control.
        if ((ledMethodCheck.isChecked() && enableMethod)
                || (ledRefreshCheck.isChecked() && enableRefreshMethod)) {
            ledColorSpinner.setEnabled(true);
        }
        else {
            ledColorSpinner.setEnabled(false);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The outer catch covers a failure anywhere in handling the picker result, for example a
        // null data intent: the ringtone is then cleared, its title blanked and save disabled.
        try {
            // Results for other request codes, and a picker closed without RESULT_OK, leave the
            // current ringtone untouched.
            if (requestCode == SettingsNotification.requestCode) {
                if(resultCode == RESULT_OK){
                    ringtoneUri = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
                    // Only the title lookup is guarded here; if it throws, such as when
                    // getRingtone gave null, the URI is kept and the title shows unknown.
                    try {
                        ringtoneTitleView.setText(ringtone.getTitle(this));
                    }
                    catch (Exception e) {
                        ringtoneTitleView.setText("unknown");
                    }
                    // Save is re-enabled directly here after any OK result, rather than through
                    // updateControlStates.
                    saveButton.setEnabled(true);
                }
            }
        }
        catch (Exception e) {
            ringtoneUri = null;
            ringtoneTitleView.setText("");
            saveButton.setEnabled(false);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The always-display box only gates the launched-from spinner; every other registered box
        // recomputes all control states.
        switch(buttonView.getId()) {
        case R.id.AlwaysDisplayOnNotificationBar:
            launchedFromSpinner.setEnabled(alwaysDisplayCheck.isChecked());
            break;

        default:
            updateControlStates();
            break;
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.SettingsSave:
            prefsEditor.putBoolean("notification.always_display", alwaysDisplayCheck.isChecked());
            // The launched-from choice is stored under an experimentals key, a different key from
            // notification.launched_from_status_bar, which the hidden-features screen deletes.
            prefsEditor.putInt("experimentals.launched_from_status_bar", launchedFromSpinner.getSelectedItemPosition());
            // Spinner positions are stored as indices, so the order of CHECK_INTERVAL,
            // LAUNCHED_FROM_STATUS_BAR and LED_COLOR defines what saved values mean.
            prefsEditor.putInt("notification.check.interval", checkIntervalSpinner.getSelectedItemPosition());
            prefsEditor.putInt("notification.led_color", ledColorSpinner.getSelectedItemPosition());

            prefsEditor.putBoolean("notification.target.home", homeTargetCheck.isChecked());
            prefsEditor.putBoolean("notification.target.mentions", mentionsTargetCheck.isChecked());
            prefsEditor.putBoolean("notification.target.direct_messages", directMessagesTargetCheck.isChecked());

            prefsEditor.putBoolean("notification.target.refresh.home", homeRefreshCheck.isChecked());
            prefsEditor.putBoolean("notification.target.refresh.mentions", mentionsRefreshCheck.isChecked());
            prefsEditor.putBoolean("notification.target.refresh.direct_messages", directMessagesRefreshCheck.isChecked());

            prefsEditor.putBoolean("notification.method.ringtone", ringtoneMethodCheck.isChecked());
            prefsEditor.putBoolean("notification.method.led", ledMethodCheck.isChecked());
            prefsEditor.putBoolean("notification.method.vibrate", vibrateMethodCheck.isChecked());

            prefsEditor.putBoolean("notification.method.refresh.ringtone", ringtoneRefreshCheck.isChecked());
            prefsEditor.putBoolean("notification.method.refresh.led", ledRefreshCheck.isChecked());
            prefsEditor.putBoolean("notification.method.refresh.vibrate", vibrateRefreshCheck.isChecked());

            // A null URI, left by a failed title lookup or a failed picker result, removes the
            // stored ringtone, so the next onCreate falls back to the system default notification
            // sound.
            if (ringtoneUri != null) {
                prefsEditor.putString("notification.ringtone", ringtoneUri.toString());
            }
            else {
                prefsEditor.remove("notification.ringtone");
            }

            // Both trigger times are reset to 0 on every save, before the alarm is rescheduled
            // below.
            prefsEditor.putLong("notification.trigger_at_time", 0);
            prefsEditor.putLong("notification.refresh.trigger_at_time", 0);

            // Committing first means the rescheduled alarm and rebuilt notifications run after the
            // new values are written.
            prefsEditor.commit();

            // 更新時はアラームを再スケジュールする
            PollingService.scheduleAlarm(getApplicationContext());
            // 更新時は通知を再構築する
            Notifications.reset();
            // No break follows, so a save continues into the cancel case and closes the activity.
            Notifications.show(this, 0);
        case R.id.SettingsCancel:
            finish();
            break;

        case R.id.NotificationRingtone:
            // Opens the system ringtone picker for notification sounds, preselecting the current
            // URI, offering the system default and hiding the silent option; the answer arrives in
            // onActivityResult under requestCode.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // 設定する項目
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

            startActivityForResult(intent, SettingsNotification.requestCode);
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
        setContentView(R.layout.settings_notification);

        alwaysDisplayCheck = (CheckBox)findViewById(R.id.AlwaysDisplayOnNotificationBar);
        launchedFromSpinner = (Spinner)findViewById(R.id.LaunchedFromStatusBar);
        checkIntervalSpinner = (Spinner)findViewById(R.id.CheckInterval);

        homeTargetCheck = (CheckBox)findViewById(R.id.CheckingTargetHome);
        mentionsTargetCheck = (CheckBox)findViewById(R.id.CheckingTargetMentions);
        directMessagesTargetCheck = (CheckBox)findViewById(R.id.CheckingTargetDirectMessages);

        homeRefreshCheck = (CheckBox)findViewById(R.id.CheckingTargetHomeRefresh);
        mentionsRefreshCheck = (CheckBox)findViewById(R.id.CheckingTargetMentionsRefresh);
        directMessagesRefreshCheck = (CheckBox)findViewById(R.id.CheckingTargetDirectMessagesRefresh);

        ringtoneMethodCheck = (CheckBox)findViewById(R.id.NotificationMethodRingtone);
        ledMethodCheck = (CheckBox)findViewById(R.id.NotificationMethodLED);
        vibrateMethodCheck = (CheckBox)findViewById(R.id.NotificationMethodVibrate);

        ringtoneRefreshCheck = (CheckBox)findViewById(R.id.NotificationMethodRingtoneRefresh);
        ledRefreshCheck = (CheckBox)findViewById(R.id.NotificationMethodLEDRefresh);
        vibrateRefreshCheck = (CheckBox)findViewById(R.id.NotificationMethodVibrateRefresh);

        ringtoneTitleView = (TextView)findViewById(R.id.RingtoneTitle);
        ringtoneButton = (Button)findViewById(R.id.NotificationRingtone);

        ledColorSpinner  = (Spinner)findViewById(R.id.LedColor);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> checkIntervalAdapter = ArrayAdapter.createFromResource(
                this, R.array.CHECK_INTERVAL, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        checkIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        checkIntervalSpinner.setAdapter(checkIntervalAdapter);
        // Only the check-interval spinner reports selections, so it alone among the spinners
        // recomputes control states.
        checkIntervalSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> launchedFromAdapter = ArrayAdapter.createFromResource(
                this, R.array.LAUNCHED_FROM_STATUS_BAR, android.R.layout.simple_spinner_item);
        launchedFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        launchedFromSpinner.setAdapter(launchedFromAdapter);

        ArrayAdapter<CharSequence> ledColorAdapter = ArrayAdapter.createFromResource(
                this, R.array.LED_COLOR, android.R.layout.simple_spinner_item);
        ledColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ledColorSpinner.setAdapter(ledColorAdapter);

        saveButton   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancelButton = (ImageButton)findViewById(R.id.SettingsCancel);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Listeners are registered before the stored values are loaded, so each setChecked call
        // below that changes a box already triggers onCheckedChanged; the vibration boxes get no
        // listener, and updateControlStates never reads their checked state.
        alwaysDisplayCheck.setOnCheckedChangeListener(this);
        homeTargetCheck.setOnCheckedChangeListener(this);
        mentionsTargetCheck.setOnCheckedChangeListener(this);
        directMessagesTargetCheck.setOnCheckedChangeListener(this);

        ringtoneMethodCheck.setOnCheckedChangeListener(this);
        homeRefreshCheck.setOnCheckedChangeListener(this);
        mentionsRefreshCheck.setOnCheckedChangeListener(this);
        directMessagesRefreshCheck.setOnCheckedChangeListener(this);
        ringtoneRefreshCheck.setOnCheckedChangeListener(this);
        ledMethodCheck.setOnCheckedChangeListener(this);
        ledRefreshCheck.setOnCheckedChangeListener(this);

        ringtoneButton.setOnClickListener(this);

        //// 設定値の読み込み
        String ringtoneUriString = prefs.getString("notification.ringtone", null);
        // With no stored ringtone, the system default notification URI is used.
        if (ringtoneUriString == null) {
            ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        else {
            ringtoneUri = Uri.parse(ringtoneUriString);
        }
        // If the ringtone or its title cannot be loaded, ringtoneUri becomes null, and
        // updateControlStates then disables save whenever an active ringtone box is checked.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
            ringtoneTitleView.setText(ringtone.getTitle(this));
        }
        catch (Exception e) {
            ringtoneUri = null;
            ringtoneTitleView.setText("");
        }
        alwaysDisplayCheck.setChecked(prefs.getBoolean("notification.always_display", false));
        launchedFromSpinner.setSelection(prefs.getInt("experimentals.launched_from_status_bar", 0));
        // Set explicitly, since setChecked above notifies the listener only when the checked state
        // actually changes.
        launchedFromSpinner.setEnabled(alwaysDisplayCheck.isChecked());
        checkIntervalSpinner.setSelection(prefs.getInt("notification.check.interval", 0));

        // Defaults: mentions and direct messages are targets and home is not, for both groups;
        // regular methods default on and refresh methods off.
        homeTargetCheck.setChecked(prefs.getBoolean("notification.target.home", false));
        mentionsTargetCheck.setChecked(prefs.getBoolean("notification.target.mentions", true));
        directMessagesTargetCheck.setChecked(prefs.getBoolean("notification.target.direct_messages", true));

        homeRefreshCheck.setChecked(prefs.getBoolean("notification.target.refresh.home", false));
        mentionsRefreshCheck.setChecked(prefs.getBoolean("notification.target.refresh.mentions", true));
        directMessagesRefreshCheck.setChecked(prefs.getBoolean("notification.target.refresh.direct_messages", true));

        ringtoneMethodCheck.setChecked(prefs.getBoolean("notification.method.ringtone", true));
        ledMethodCheck.setChecked(prefs.getBoolean("notification.method.led", true));
        vibrateMethodCheck.setChecked(prefs.getBoolean("notification.method.vibrate", true));

        ringtoneRefreshCheck.setChecked(prefs.getBoolean("notification.method.refresh.ringtone", false));
        ledRefreshCheck.setChecked(prefs.getBoolean("notification.method.refresh.led", false));
        vibrateRefreshCheck.setChecked(prefs.getBoolean("notification.method.refresh.vibrate", false));

        // LED colour defaults to index 1 of LED_COLOR.
        ledColorSpinner.setSelection(prefs.getInt("notification.led_color", 1));

        // Final pass so enabled states match all loaded values, whichever listener callbacks fired
        // during loading.
        updateControlStates();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // Any new check-interval choice may switch regular checks on or off, so every enabled
        // state is recomputed.
        updateControlStates();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView parent)
    {
        // 何もしない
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
