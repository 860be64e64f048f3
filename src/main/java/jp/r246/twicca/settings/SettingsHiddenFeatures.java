/*
 * Holds the hidden-feature switches, here one checkbox that mirrors whether the
 * JigokuNoMisawaImageViewer component is enabled. onCreate reads the component's current state
 * into the checkbox and creates the pendingChanges map, which onClick needs. Saving removes three
 * preference keys and queues a component change only when the checkbox differs from the current
 * state. It then reschedules polling, rebuilds notifications and refreshes the menu widget. Queued
 * changes go to HiddenFeaturesApplyTask instead of the screen closing right away.
 */
package jp.r246.twicca.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.ComponentUtils;
import jp.r246.twicca.notification.Notifications;
import jp.r246.twicca.polling.PollingService;
import jp.r246.twicca.preview.image.JigokuNoMisawaImageViewer;
import jp.r246.twicca.widgets.MenuWidget;

/**
 * 隠し機能の設定を行うActivityクラスです。
 */
public class SettingsHiddenFeatures
    extends BaseActivity
    implements View.OnClickListener
{
    /** JigokuNoMisawaImageViewer の有効化チェックボックス */
    private CheckBox jigokuNoMisawaCheck;

    /** 適用待ちの設定 */
    Map pendingChanges;

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
        case R.id.SettingsSave:
            // Each key is removed only if present, and the removals take effect at the commit
            // below.
            if (prefs.contains("experimentals.use_new_twicca_icons")) {
                prefsEditor.remove("experimentals.use_new_twicca_icons");
            }
            if (prefs.contains("notification.icon.gingerbread")) {
                prefsEditor.remove("notification.icon.gingerbread");
            }
            if (prefs.contains("notification.launched_from_status_bar")) {
                prefsEditor.remove("notification.launched_from_status_bar");
            }
            prefsEditor.commit();

            getPackageManager();

            // Comparing with the live component state keeps the map empty when nothing changed; an
            // entry maps the component class to the wanted enabled state.
            boolean checked = jigokuNoMisawaCheck.isChecked();
            if (checked != ComponentUtils.isComponentEnabled(this, JigokuNoMisawaImageViewer.class, false)) {
                pendingChanges.put(JigokuNoMisawaImageViewer.class, checked);
            }
            // 更新時はアラームを再スケジュールする
            PollingService.scheduleAlarm(getApplicationContext());
            // 更新時は通知を再構築する
            Notifications.reset();
            Notifications.show(SettingsHiddenFeatures.this, 0);
            // 更新時はwidgetを再構築する
            MenuWidget.updateWidget(SettingsHiddenFeatures.this);

            // With a queued change, finish is not called here and HiddenFeaturesApplyTask receives
            // the map; otherwise the screen closes at once.
            if (pendingChanges.size() > 0) {
                new HiddenFeaturesApplyTask(this, pendingChanges).execute();
            }
            else {
                finish();
            }

            break;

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
        setContentView(R.layout.settings_hidden);

        jigokuNoMisawaCheck = (CheckBox)findViewById(R.id.CheckJigokuNoMisawa);

        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Created here, so onClick depends on onCreate having run; the map starts empty each time
        // the activity is created.
        this.pendingChanges = new HashMap();

        getPackageManager();

        // The initial check comes from the component state, not from preferences, so it matches
        // what onClick compares against.
        jigokuNoMisawaCheck.setChecked(ComponentUtils.isComponentEnabled(this, JigokuNoMisawaImageViewer.class, false));
    }

    /* (非 Javadoc)
     * @see jp.r246.twicca.base.activity.BaseActivity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();
    }
}
