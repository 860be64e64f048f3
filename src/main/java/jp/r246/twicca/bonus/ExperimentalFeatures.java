/*
 * Settings screen for the experimental options. onCreate binds four controls: a notification-bar
 * checkbox, a launch-route spinner, a video-preview checkbox and a multi-account checkbox. It
 * fills them from shared preferences and shows a one-time warning dialog whose OK button is
 * handled by ExperimentalAlertListener. The spinner is enabled only while the notification-bar
 * checkbox is checked, and onCheckedChanged keeps the two in step. Saving writes all four values
 * back through prefsEditor, reschedules polling, rebuilds the notification and then closes the
 * screen; cancel only closes it.
 */
package jp.r246.twicca.bonus;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.polling.PollingService;

/**
 * 試験的機能の設定画面
 *
 */
public class ExperimentalFeatures extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

// region フィールド

    /**
     * 常に通知バーへ表示するか
     */
    private CheckBox alwaysDisplayCheckBox;

    /**
     * 通知バーからの起動経路
     */
    private Spinner launchedFromSpinner;

    /**
     * ビデオプレビューを表示するか
     */
    private CheckBox videoPreviewCheckBox;

    /**
     * 複数アカウント機能を有効にするか
     */
    private CheckBox multiAccountCheckBox;

// endregion

// region 公開メソッド

// region OnCheckedChangeListener

    /**
     * スピナーの活性/非活性を追従させる
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the always-display checkbox registers this listener in onCreate, but the id check
        // still keeps any other button from toggling the spinner.
        if (compoundButton.getId() == R.id.AlwaysDisplayOnNotificationBar) {
            launchedFromSpinner.setEnabled(isChecked);
        }
    }

// endregion

// region OnClickListener

    /**
     * ボタンをクリックしたときの動作
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The spinner is saved by position index, so reordering
            // R.array.LAUNCHED_FROM_STATUS_BAR changes what already-saved values mean.
            case R.id.SettingsSave:
                // 常に通知バーに表示するかを保存
                prefsEditor.putBoolean("notification.always_display", alwaysDisplayCheckBox.isChecked());
                // 通知バーからの起動経路を保存
                prefsEditor.putInt("experimentals.launched_from_status_bar", launchedFromSpinner.getSelectedItemPosition());
                // ビデオプレビューを有効にするか保存
                prefsEditor.putBoolean("experimentals.preview.video", videoPreviewCheckBox.isChecked());
                // 複数アカウント機能を有効にするか保存
                prefsEditor.putBoolean("experimentals.multiple_account", multiAccountCheckBox.isChecked());
                prefsEditor.commit();
                // 通知領域を一新する
                PollingService.scheduleAlarm(getApplicationContext());
                Notifications.reset();
                Notifications.show(this, 0);
                // 保存後もそのまま終了処理へ進む

            case R.id.SettingsCancel:
                // キャンセルされたときも終了だけ
                finish();
                break;
        }
    }

// endregion

// region BaseActivity

    /**
     * 設定メニューが呼び出されたときに利用されます。
     * @param savedInstanceState 前回の状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.experimental_features);

        // 各設定項目の参照を取得
        alwaysDisplayCheckBox = (CheckBox)this.findViewById(R.id.AlwaysDisplayOnNotificationBar);
        // The listener is attached before the saved values are restored below, so a setChecked
        // that changes the state fires onCheckedChanged and enables or disables the spinner to
        // match.
        alwaysDisplayCheckBox.setOnCheckedChangeListener(this);
        launchedFromSpinner = (Spinner)this.findViewById(R.id.LaunchedFromStatusBar);
        // Matches the spinner to the layout's initial checkbox state; if restoring the saved value
        // leaves that state unchanged, no change callback fires, so this line is what sets it.
        launchedFromSpinner.setEnabled(alwaysDisplayCheckBox.isChecked());
        multiAccountCheckBox = (CheckBox)this.findViewById(R.id.CheckMultiAccount);
        videoPreviewCheckBox = (CheckBox)this.findViewById(R.id.CheckVideoPreview);

        // スピナーのアイテムを設定
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.LAUNCHED_FROM_STATUS_BAR, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        launchedFromSpinner.setAdapter(adapter);

        // ボタンの参照を取得
        ImageButton sv = (ImageButton)this.findViewById(R.id.SettingsSave);
        ImageButton ca = (ImageButton)this.findViewById(R.id.SettingsCancel);

        // ボタンにリスナを登録
        sv.setOnClickListener(this);
        ca.setOnClickListener(this);

        // 各設定項目の値を復元
        alwaysDisplayCheckBox.setChecked(prefs.getBoolean("notification.always_display", false));
        // The selection is restored only after the adapter is attached, so the position refers to
        // a loaded item; the default 0 selects the first entry.
        launchedFromSpinner.setSelection(prefs.getInt("experimentals.launched_from_status_bar", 0));
        videoPreviewCheckBox.setChecked(prefs.getBoolean("experimentals.preview.video", false));
        multiAccountCheckBox.setChecked(prefs.getBoolean("experimentals.multiple_account", false));

        // 試験的機能であることを表示(1度のみ)
        if (!prefs.getBoolean("alert.experimentals_features", false)) {
            AlertDialog.Builder con = new AlertDialog.Builder(this);
            con.setTitle(R.string.CAUTION);
            con.setMessage(R.string.YOU_WILL_NOT_BE_ABLE_TO_DISABLE_THOSE_FEATURES_IF_YOU_ARE_EXPIRED_OF_TWICCA_SUPPORTERS_);
            con.setIcon(android.R.drawable.ic_dialog_alert);
            con.setPositiveButton(R.string.OK, new ExperimentalAlertListener(this));
            con.create().show();
        }
    }

// endregion

// endregion
}
