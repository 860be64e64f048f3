/*
 * A notice dialog with two buttons: OK just closes it, and the other opens the general settings
 * screen before closing.
 */
package jp.r246.twicca.popup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.settings.SettingsGeneral;

public class PopupAboutApi11 extends BaseActivity implements View.OnClickListener {
	private SharedPreferences pref;

	@Override
	public void onClick(View view) {
		// Only the OK and Settings buttons get this listener, so any other id here is Settings.
		if (view.getId() == R.id.ButtonOk) {
			finish();
		} else {
			Intent intent = new Intent(this, SettingsGeneral.class);
			startActivity(intent);
			
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_notice_api11);
		
		pref = getSharedPreferences("twicca", MODE_PRIVATE);
		// Fills the editor field inherited from BaseActivity.
		prefsEditor = pref.edit();
		
		RadioButton radio;
		radio = (RadioButton) findViewById(R.id.ButtonOk);
		radio.setOnClickListener(this);
		
		radio = (RadioButton) findViewById(R.id.ButtonSettings);
		radio.setOnClickListener(this);
	}
}
