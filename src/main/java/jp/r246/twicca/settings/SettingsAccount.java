/*
 * Runs the first half of signing in through two chained background tasks behind one progress
 * dialog. A tap starts GetKeyTask only when OAuthSigner holds no consumer secret; its answer
 * arrives in onError, which stores the secret and goes on to requestToken, while RequestTokenTask
 * answers in onData. Either failure dismisses the dialog and shows a toast but leaves the screen
 * open, so the user can tap again.
 */
package jp.r246.twicca.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import jp.r246.twicca.R;
import jp.r246.twicca.TwiccaApplication;
import jp.r246.twicca.base.activity.BaseActivity;
import jp.r246.twicca.net.PackageUtils;
import jp.r246.twicca.net.Sha1Util;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.DataListener;
import jp.r246.twicca.oauth.ErrorListener;
import jp.r246.twicca.oauth.GetKeyTask;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.oauth.RequestTokenTask;

/**
 * Starts signing in a new account: fetches the consumer secret when none is stored, takes a
 * request token, keeps it as the temporary token for the PIN screen and opens Twitter's
 * authorize page. RESULT_OK tells the caller to ask for the PIN next.
 */
public class SettingsAccount extends BaseActivity implements View.OnClickListener,
        DialogInterface.OnCancelListener, ErrorListener, DataListener {
    /**
     * Each task field is non-null only while its task runs; its callback and onCancel set it back
     * to null.
     */
    private GetKeyTask keyTask;
    private RequestTokenTask tokenTask;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_account);

        findViewById(R.id.ButtonSignIn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.PROCESSING_));
        progressDialog.setOnCancelListener(this);
        progressDialog.show();

        // The key server is asked with the SHA-1 hex of what PackageUtils.getAppSignature returns;
        // with a secret already set, the key step is skipped.
        if (OAuthSigner.getConsumerSecret() == null) {
            keyTask = new GetKeyTask(this, Sha1Util.sha1Hex(PackageUtils.getAppSignature(this)));
            keyTask.execute();
        } else {
            requestToken();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog cancels whichever task is still running and drops the reference to
        // it.
        if (keyTask != null) {
            keyTask.cancel(true);
            keyTask = null;
        }
        if (tokenTask != null) {
            tokenTask.cancel(true);
            tokenTask = null;
        }
    }

    /** The key server's answer: the consumer secret, in the form it is stored in. */
    @Override
    public void onError(int responseCode, String body) {
        keyTask = null;
        // Only 200 or 201 with a body counts; the prefs keep the trimmed body as received, while
        // the signer gets the result of TwiccaApplication.decodeSecret on it.
        if ((responseCode == 200 || responseCode == 201) && body != null) {
            prefsEditor.putString("account.oauth.consumer_secret", body.trim());
            prefsEditor.commit();
            OAuthSigner.setConsumerSecret(TwiccaApplication.decodeSecret(body.trim()));
            requestToken();
        } else {
            fail(R.string.THIS_BUILD_CAN_NOT_SIGN_IN);
        }
    }

    @Override
    public void onData(int responseCode, String token, String tokenSecret) {
        tokenTask = null;
        // Both token and secret must be present; the dialog is dismissed before the browser opens.
        if ((responseCode == 200 || responseCode == 201) && token != null && tokenSecret != null) {
            prefsEditor.putString("account.oauth.temp.token", token);
            prefsEditor.putString("account.oauth.temp.token_secret", tokenSecret);
            prefsEditor.commit();
            progressDialog.dismiss();

            startExternalActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TwitterEndpoints.authorizeUrl() + "?oauth_token=" + Uri.encode(token))));
            setResult(RESULT_OK);
            finish();
        } else {
            fail(R.string.FAILED_TO_GET_REQUEST_TOKEN);
        }
    }

    private void requestToken() {
        tokenTask = new RequestTokenTask(this);
        // RequestTokenTask gets the consumer key and secret as a two-element array, key first.
        tokenTask.execute(new String[] { "YOUR_CONSUMER_KEY", OAuthSigner.getConsumerSecret() });
    }

    /**
     * Does not finish the screen, so the sign-in button stays usable for another try.
     */
    private void fail(int message) {
        progressDialog.dismiss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
