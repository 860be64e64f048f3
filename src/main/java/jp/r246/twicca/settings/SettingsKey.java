/*
 * Edits the single key binding stored as keybind.home. The key button keeps its key code in its
 * tag and shows a label from KeyCodes.describeKey. Clicking it opens KeyConfigDialog with the
 * current code, and the returned code updates the same button. Save writes the tag's code,
 * commits, then falls through to close the screen.
 */
package jp.r246.twicca.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.key.KeyCodes;
import jp.r246.twicca.key.KeyConfigDialog;

public class SettingsKey
    extends BaseActivity
    implements View.OnClickListener
{
    private Button homeKeyButton;

    /**
     * The tag is the value onClick later saves, so text and tag are set together here.
     */
    private static void setKeyLabel(Button button, int keyCode)
    {
        button.setText(KeyCodes.describeKey(keyCode));
        button.setTag(Integer.valueOf(keyCode));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result updates a button only when the dialog returned RESULT_OK with a code extra; the
        // request code is the button's view id, so findViewById recovers which button was being
        // edited.
        if (resultCode == RESULT_OK
                && data != null
                && data.hasExtra("code"))
        {
            int code = data.getIntExtra("code", 0);
            setKeyLabel((Button)findViewById(requestCode), code);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ButtonHome:
            {
                Button button = (Button)v;
                Intent intent = new Intent(this, KeyConfigDialog.class);
                intent.putExtra("code", ((Integer)button.getTag()).intValue());
                // Using the button id as request code is what lets onActivityResult route the
                // result back to this button.
                startActivityForResult(intent, button.getId());
            }
            break;
        case R.id.SettingsSave:
            prefsEditor.putInt("keybind.home", ((Integer)homeKeyButton.getTag()).intValue());
            prefsEditor.commit();
        case R.id.SettingsCancel:
            finish();
            break;
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_key);

        this.homeKeyButton = (Button)findViewById(R.id.ButtonHome);
        this.homeKeyButton.setOnClickListener(this);

        ImageButton save   = (ImageButton)findViewById(R.id.SettingsSave);
        ImageButton cancel = (ImageButton)findViewById(R.id.SettingsCancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Sets the tag before any click can reach onClick, so the Integer cast on save has a value
        // to read; 36 is used when no binding is stored.
        setKeyLabel(this.homeKeyButton, prefs.getInt("keybind.home", 36));
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }

}
