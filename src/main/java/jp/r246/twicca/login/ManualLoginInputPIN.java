/*
 * Completes a PIN-based OAuth login. onCreate takes the temporary request token and its secret
 * from preferences, and the register button sends them, together with the typed PIN, to an
 * AccessTokenTask. The task reports back through onResponse, which on success saves and activates
 * a new Account and finishes with RESULT_OK; any other code shows a message and closes the screen.
 * Canceling the progress dialog cancels the task.
 */
package jp.r246.twicca.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.profile.accounts.Account;
import jp.r246.twicca.profile.accounts.AccountStore;
import jp.r246.twicca.oauth.AccessTokenTask;
import jp.r246.twicca.oauth.ResponseListener;

public class ManualLoginInputPIN extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, ResponseListener {
    /**
     * Read once in onCreate and then removed from preferences, so only this instance holds the
     * temporary pair.
     */
    private String tempToken;
    private String tempTokenSecret;
    /**
     * Cleared on cancel and when the response arrives.
     */
    private AccessTokenTask loginTask;
    private ProgressDialog progressDialog;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ButtonRegist: {
                if (progressDialog != null) {
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.PROCESSING_));
                progressDialog.setOnCancelListener(this);
                progressDialog.show();
                // The PIN is sent exactly as typed.
                String pin = ((EditText) findViewById(R.id.TextPIN)).getText().toString();
                loginTask = new AccessTokenTask(this);
                // The arguments are positional: consumer key, consumer secret, request token,
                // token secret, PIN.
                loginTask.execute(
                        new String[]{
                                "YOUR_CONSUMER_KEY",
                                TwiccaApplication.decodeSecret(prefs.getString("account.oauth.consumer_secret", null)),
                                this.tempToken,
                                this.tempTokenSecret,
                                pin
                        }
                );
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_pin);

        this.tempToken = prefs.getString("account.oauth.temp.token", null);
        this.tempTokenSecret = prefs.getString("account.oauth.temp.token_secret", null);
        // Both values are needed. They are removed and committed at once, so reopening this screen
        // without a new token closes it straight away.
        if (this.tempToken != null && this.tempTokenSecret != null) {
            prefsEditor.remove("account.oauth.temp.token");
            prefsEditor.remove("account.oauth.temp.token_secret");
            prefsEditor.commit();
            ((Button) findViewById(R.id.ButtonRegist)).setOnClickListener(this);
        } else {
            this.finish();
        }
    }

    @Override
    public void onResponse(int responseCode, String accessToken, String accessTokenSecret, long userId, String screenName) {
        loginTask = null;
        // Both 200 and 201 count as success.
        if (responseCode == 200 || responseCode == 201) {
            final Account account = new Account();
            final AccountStore accountStore = AccountStore.getInstance(this);
            // A new account starts with all three flags off.
            account.flagOne = false;
            account.flagTwo = false;
            account.flagThree = false;
            account.id = userId;
            account.screenName = screenName;
            account.accessToken = accessToken;
            account.accessTokenSecret = accessTokenSecret;
            accountStore.save(account);
            activateAccount(account);
            progressDialog.dismiss();
            this.setResult(RESULT_OK);
            this.finish();
        } else if (responseCode == 401) {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.INVALID_PIN_CODE, Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.TWITTER_IS_CURRENTLY_UNAVAILABLE_PLEASE_TRY_AGAIN_LATER, Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }
}
