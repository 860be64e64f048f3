/*
 * Activity that captures one key press and returns its encoded form. onCreate shows the incoming
 * "code" extra as text. Each key press replaces encodedKey through KeyCodes.encodeKeyEvent and
 * refreshes the label. Save returns the latest value under the same "code" extra.
 */
package jp.r246.twicca.key;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;

public class KeyConfigDialog extends BaseActivity implements View.OnClickListener {
	/**
	 * Stays 0, shown as an empty label, when the intent has no "code" extra and no key is pressed.
	 */
	private int encodedKey = 0;
	private TextView keyLabelView;

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.SettingsSave:
		{
			Intent intent = new Intent();
			intent.putExtra("code", this.encodedKey);
			setResult(RESULT_OK, intent);
		}
		// saving also closes the dialog
		case R.id.SettingsCancel:
			// Only Save sets a result before this; Cancel finishes with the default
			// RESULT_CANCELED and no intent.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_key_config);

		Intent intent = getIntent();
		if(intent.hasExtra("code"))
			this.encodedKey = intent.getIntExtra("code", 0);

		this.keyLabelView = (TextView)findViewById(R.id.TextBinding);
		this.keyLabelView.setText(KeyCodes.describeKey(encodedKey));

		ImageButton btn_save = (ImageButton)findViewById(R.id.SettingsSave);
		ImageButton btn_cancel = (ImageButton)findViewById(R.id.SettingsCancel);

		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key down overwrites encodedKey, so a bare modifier or unlisted key leaves only
		// flag bits here.
		this.encodedKey = KeyCodes.encodeKeyEvent(event);
		this.keyLabelView.setText(KeyCodes.describeKey(encodedKey));
		// Listed keys are consumed; others, such as Back, go to the base class and keep their
		// usual action.
		if((encodedKey&0xFFFF) > 0) return true;
		else return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int encoded = KeyCodes.encodeKeyEvent(event);
		// Up events for listed keys are also consumed, pairing with the consumed down events;
		// encodedKey is not touched.
		if((encoded&0xFFFF) > 0) return true;
		else return super.onKeyUp(keyCode, event);
	}
}
