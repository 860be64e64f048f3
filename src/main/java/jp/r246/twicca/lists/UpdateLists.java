/*
 * Edits an existing list passed in the launching intent under "jp.r246.twicca.LIST", using the
 * same form and validation as list creation. onCreate fills the fields and the privacy choice from
 * that list. The save button sends the edited values, together with the original list, to an
 * UpdateListTask. onListUpdated then either returns the updated list as the activity result or
 * shows a failure toast. A non-cancelable progress dialog covers the time between the save click
 * and the callback.
 */
package jp.r246.twicca.lists;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.net.TweetParser;
import jp.r246.twicca.oauth.OAuthSigner;

public class UpdateLists extends BaseActivity implements TextWatcher,
		View.OnClickListener, ListUpdatedCallback {
	private ImageButton saveButton;
	private EditText nameField, descriptionField;
	private TextView warningText;
	private RadioGroup privacyGroup;
	private TwitterList existingList;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_lists);

		Intent intent = getIntent();
		// Without the extra there is nothing to edit; the return stops onCreate before it reads
		// the null list below.
		if (!intent.hasExtra("jp.r246.twicca.LIST")) {
			finish();
			return;
		}

		existingList = (TwitterList) intent.getSerializableExtra("jp.r246.twicca.LIST");
		nameField = (EditText) findViewById(R.id.TextListName);
		// The text is set before the listener is added, so filling the fields does not run the
		// validation.
		nameField.setText(existingList.name);
		nameField.addTextChangedListener(this);
		descriptionField = (EditText) findViewById(R.id.TextDescription);
		descriptionField.setText(existingList.description);
		descriptionField.addTextChangedListener(this);

		privacyGroup = (RadioGroup) findViewById(R.id.RadioPrivacy);
		warningText = (TextView) findViewById(R.id.textWarning);
		// A mode matching neither constant leaves the radio selection as the layout defines it.
		if (existingList.mode == TweetParser.modePublic) {
			((RadioButton) findViewById(R.id.RadioPrivacyPublic))
					.setChecked(true);
		} else if (existingList.mode == TweetParser.modePrivate) {
			((RadioButton) findViewById(R.id.RadioPrivacyPrivate))
					.setChecked(true);
		}

		saveButton = (ImageButton) findViewById(R.id.ListsSave);
		// The button is not disabled here; its enabled state changes only once an edit triggers
		// onTextChanged.
		saveButton.setOnClickListener(this);
		ImageButton cancelButton = (ImageButton) findViewById(R.id.ListsCancel);
		cancelButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.UPDATING_));
		progressDialog.setCancelable(false);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// do nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Same rule as for creation: a non-empty name, a description of at most 100 characters,
		// and no "twitter" in the lowercased name.
		if (nameField.getText().length() > 0
				&& descriptionField.getText().length() <= 100) {
			// list names containing "twitter" are rejected with a warning
			if (!nameField.getText().toString().toLowerCase()
					.contains("twitter")) {
				warningText.setVisibility(View.INVISIBLE);
				saveButton.setEnabled(true);
				return;
			} else {
				warningText.setVisibility(View.VISIBLE);
			}
		}

		saveButton.setEnabled(false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ListsSave:
			progressDialog.show();
			String listName = nameField.getText().toString();
			String description = descriptionField.getText().toString();
			String privacy = null;
			// Anything other than the public button being checked, including no selection, is sent
			// as "private".
			switch (privacyGroup.getCheckedRadioButtonId()) {
			case R.id.RadioPrivacyPublic:
				privacy = "public";
				break;
			default:
				privacy = "private";
				break;
			}
			// The original list goes to the task alongside the new name, description and privacy.
			UpdateListTask task = new UpdateListTask(this, OAuthSigner.create(), existingList);
			task.execute(new String[] { listName, description, privacy });
			break;
		case R.id.ListsCancel:
			finish();
			break;
		default:
			// do nothing
		}
	}

	@Override
	public final void onListUpdated(int statusCode, TwitterList list) {
		// A 200 or 201 returns the updated list to the caller and closes the screen.
		if (statusCode == 200 || statusCode == 201) {
			Intent result = new Intent();
			result.putExtra("jp.r246.twicca.LIST", list);
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(this, getString(R.string.FAILED_TO_UPDATE_LIST),
					Toast.LENGTH_SHORT).show();
		}
		// Closes the dialog in both branches, so a failed update leaves the form usable.
		progressDialog.dismiss();
	}

}
