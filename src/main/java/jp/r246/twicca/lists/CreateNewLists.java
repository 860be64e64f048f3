/*
 * Collects a name, a description and a public/private choice for a new list, passes them to a
 * CreateListTask, and returns the created list to the caller as the activity result. Every
 * keystroke in either field re-runs the validation in onTextChanged. After onCreate disables the
 * save button, onTextChanged is the only place that enables it again. Pressing save shows a
 * non-cancelable progress dialog, which stays up until onListCreated reports the request's status
 * code.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.lists.adapter.TwitterList;
import jp.r246.twicca.oauth.OAuthSigner;

public class CreateNewLists extends BaseActivity implements TextWatcher,
		View.OnClickListener, ListCreatedCallback {
	private ImageButton saveButton;
	private EditText nameField, descriptionField;
	private TextView warningText;
	private RadioGroup privacyGroup;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_lists);

		nameField = (EditText) findViewById(R.id.TextListName);
		nameField.addTextChangedListener(this);
		descriptionField = (EditText) findViewById(R.id.TextDescription);
		descriptionField.addTextChangedListener(this);
		warningText = (TextView) findViewById(R.id.textWarning);
		privacyGroup = (RadioGroup) findViewById(R.id.RadioPrivacy);

		saveButton = (ImageButton) findViewById(R.id.ListsSave);
		saveButton.setOnClickListener(this);
		// The name field starts empty, so saving stays off until the first edit passes validation.
		saveButton.setEnabled(false);
		ImageButton cancelButton = (ImageButton) findViewById(R.id.ListsCancel);
		cancelButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.CREATING_NEW_LIST_));
		// The dialog can't be dismissed by the user while the task runs; onListCreated is what
		// closes it.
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
		// Save is enabled only when the name is non-empty, the description is at most 100
		// characters and the lowercased name lacks "twitter". For example, "My Twitter" becomes
		// "my twitter" and fails. The warning is shown or hidden only when the first two
		// conditions hold.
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
			// Any state other than the public button being checked, including no selection (-1),
			// sends "private".
			switch (privacyGroup.getCheckedRadioButtonId()) {
			case R.id.RadioPrivacyPublic:
				privacy = "public";
				break;
			default:
				privacy = "private";
				break;
			}
			CreateListTask task = new CreateListTask(this, OAuthSigner.create());
			// The task receives the values in this order: name, description, privacy.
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
	public final void onListCreated(int statusCode, TwitterList list) {
		// Both 200 and 201 count as success, and the list goes back under the
		// "jp.r246.twicca.LIST" extra.
		if (statusCode == 200 || statusCode == 201) {
			Intent result = new Intent();
			result.putExtra("jp.r246.twicca.LIST", list);
			setResult(RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(this,
					getString(R.string.FAILED_TO_CREATE_NEW_LIST),
					Toast.LENGTH_SHORT).show();
		}
		// This runs on both branches, so after a failure the form stays open without the dialog
		// and the user can try again.
		progressDialog.cancel();
	}
}
