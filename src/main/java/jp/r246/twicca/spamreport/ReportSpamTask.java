/*
 * Reports the author of each given status as spam, with one POST per status off the UI thread, and
 * passes the outcome to ReportSpamDialog. reportStatuses keeps the input list in a field so that
 * onPostExecute can compare it with the list of statuses counted as reported. A full match returns
 * that list with RESULT_OK and no message. A partial match returns the same result but shows a
 * failure toast. An exception yields null, which shows the toast and finishes the dialog without
 * setting a result.
 */
package jp.r246.twicca.spamreport;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import jp.r246.twicca.R;
import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;
import jp.r246.twicca.net.TwitterEndpoints;
import jp.r246.twicca.oauth.OAuthSigner;
import jp.r246.twicca.timelines.model.Tweet;

public final class ReportSpamTask extends AsyncTask<ArrayList<Tweet>, Void, ArrayList<Tweet>> {

    private ReportSpamDialog dialog;
    private ArrayList<Tweet> reportedStatuses;
    private OAuthSigner client;

    public ReportSpamTask(ReportSpamDialog dialog, OAuthSigner client) {
        this.dialog = dialog;
        this.client = client;
    }

    @Override
    protected final ArrayList<Tweet> doInBackground(ArrayList<Tweet>... params) {
        return reportStatuses(params);
    }

    private ArrayList<Tweet> reportStatuses(ArrayList<Tweet>[] params) {
        reportedStatuses = params[0];
        ArrayList<Tweet> successfulList = new ArrayList<Tweet>();
        HttpClient httpClient = null;
        try {
            int len = this.reportedStatuses.size();
            for (short i = 0; i < len; i++) {
                Tweet status = this.reportedStatuses.get(i);
                String userId = String.valueOf(status.userId);
                // Parameters are added to a copy of the base signer, once per status, and not to
                // client itself.
                OAuthSigner params2 = client.copy();
                params2.addParameter("user_id", userId);
                String endPoint = TwitterEndpoints.reportSpamUrl();
                httpClient = new HttpClient();
                HttpResponse2 res = httpClient.post(endPoint, params2.buildParameterList("POST", endPoint));
                // A 403 reply counts as reported, just like a success status, so such statuses are
                // included in the returned list.
                if (res.isSuccess() | (res.statusCode == HttpResponse2.statusForbidden)) {
                    successfulList.add(status);
                }
                httpClient.disconnect();
            }
        } catch (Exception e) {
            successfulList = null;
        } finally {
            try {
                httpClient.disconnect();
            } catch (Exception e) {
            }
        }
        return successfulList;
    }

    @Override
    protected final void onPostExecute(ArrayList<Tweet> result) {
        ReportSpamDialog d = dialog;
        ArrayList<Tweet> originalList = reportedStatuses;
        if (result == null) {
            Toast.makeText(d, d.getString(R.string.FAILED_TO_REPORT_FOR_SPAM),
                           Toast.LENGTH_SHORT).show();
            d.finish();
        } else {
            // Only sizes are compared. For example, 3 statuses with 2 accepted gives a mismatch
            // and the toast, yet the 2 accepted statuses are still returned as RESULT_OK.
            if (originalList.size() == result.size()) {
                Intent ret = new Intent();
                ret.putExtra("jp.r246.twicca.STATUSES", result);
                d.setResult(Activity.RESULT_OK, ret);
                d.finish();
            } else {
                Toast.makeText(d, d.getString(R.string.FAILED_TO_REPORT_FOR_SPAM),
                               Toast.LENGTH_SHORT).show();
                Intent ret = new Intent();
                ret.putExtra("jp.r246.twicca.STATUSES", result);
                d.setResult(Activity.RESULT_OK, ret);
                d.finish();
            }
        }

    }
}
