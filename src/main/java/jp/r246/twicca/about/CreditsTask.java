/*
 * Downloads a comma-separated credits list over HTTP in the background and groups screen names
 * into HTML fragments by tier. Each line's first column is a name and the second is a label: HIGH,
 * MID, THANKS, or anything else treated as LOW. LOW names alternate between two columns, and
 * THANKS names rotate across three. The resulting Credits, or null on any failure, is handed to
 * the callback on the UI thread unless the task was cancelled.
 */
package jp.r246.twicca.about;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpResponse2;

public final class CreditsTask extends AsyncTask {
    private CreditsCallback callback;
    /**
     * The buffers collect names for a single run. Each is turned into a Credits field only if
     * something was appended.
     */
    private StringBuffer highNames;
    private StringBuffer midNames;
    private StringBuffer lowNames;
    private StringBuffer lowNames2;
    private StringBuffer thanksNames1;
    private StringBuffer thanksNames2;
    private StringBuffer thanksNames3;

    public CreditsTask(CreditsCallback callback) {
        this.callback = callback;
        this.highNames = new StringBuffer();
        this.midNames = new StringBuffer();
        this.lowNames = new StringBuffer();
        this.lowNames2 = new StringBuffer();
        this.thanksNames1 = new StringBuffer();
        this.thanksNames2 = new StringBuffer();
        this.thanksNames3 = new StringBuffer();
    }

    /**
     * Returns null when the response status is not a success or when any exception occurs while
     * reading or parsing.
     */
    private Credits loadCredits() {
        HttpResponse2 response = null;
        HttpClient client = new HttpClient();
        try {
            // HTTP リクエストを送信
            response = client.get2("http://app-backend.example/_backend/_credit_title/");
            if (response.isSuccess()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.content, "UTF-8"), 8192);
                new Credits(this);
                String skLabel;
                String screenName;
                int lowCount = 0;
                int thanksCount = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    // For example, "alice,HIGH" gives ["alice","HIGH"], while "alice" or "alice,"
                    // gives one column because split drops trailing empty strings.
                    String[] cols = line.trim().split(",");
                    // Lines without a label column are skipped entirely, not counted as LOW.
                    if (cols.length <= 1) continue;
                    skLabel = "LOW";
                    if (cols[1] != null) skLabel = cols[1];
                    screenName = cols[0];
                    if (screenName == null) continue;
                    // The name is HTML-escaped before it is wrapped in markup, so Html.fromHtml
                    // later shows it as plain text.
                    screenName = TextUtils.htmlEncode(screenName);
                    if ("HIGH".equals(skLabel)) {
                        this.highNames.append("@");
                        this.highNames.append(screenName);
                        this.highNames.append("<br>");
                    } else if ("MID".equals(skLabel)) {
                        this.midNames.append("@");
                        this.midNames.append(screenName);
                        this.midNames.append("<br>");
                    } else if ("THANKS".equals(skLabel)) {
                        // thanksCount decides the column: the 1st name goes to thanks1, the 2nd to
                        // thanks2, the 3rd to thanks3, the 4th back to thanks1.
                        if (thanksCount%3 == 0) {
                            this.thanksNames1.append("@");
                            this.thanksNames1.append(screenName);
                            this.thanksNames1.append("<br>");
                        } else if (thanksCount%3 == 1) {
                            this.thanksNames2.append("@");
                            this.thanksNames2.append(screenName);
                            this.thanksNames2.append("<br>");
                        } else {
                            this.thanksNames3.append("@");
                            this.thanksNames3.append(screenName);
                            this.thanksNames3.append("<br>");
                        }
                        thanksCount++;
                    } else {
                        // Any label other than HIGH, MID or THANKS, including an empty one, lands
                        // here. Even counts go to low and odd counts to lowExtra.
                        if (lowCount%2 == 0) {
                            this.lowNames.append("@");
                            this.lowNames.append(screenName);
                            this.lowNames.append("<br>");
                        } else {
                            this.lowNames2.append("@");
                            this.lowNames2.append(screenName);
                            this.lowNames2.append("<br>");
                        }
                        lowCount++;
                    }
                }
                reader.close();

                Credits credits = new Credits(this);
                // trim only strips whitespace, so each fragment keeps its trailing "<br>".
                if (this.highNames.length() > 0) credits.high = this.highNames.toString().trim();
                if (this.midNames.length() > 0) credits.mid = this.midNames.toString().trim();
                if (this.lowNames.length() > 0) credits.low = this.lowNames.toString().trim();
                if (this.lowNames2.length() > 0) credits.lowExtra = this.lowNames2.toString().trim();
                if (this.thanksNames1.length() >0) credits.thanks1 = this.thanksNames1.toString().trim();
                if (this.thanksNames2.length() >0) credits.thanks2 = this.thanksNames2.toString().trim();
                if (this.thanksNames3.length() >0) credits.thanks3 = this.thanksNames3.toString().trim();

                return credits;
            }
        } catch(Exception e) {
            return null;
        } finally {
            try {
            // The connection is closed on every exit path, and errors from closing are swallowed
            // so they cannot replace the method's result.
            client.disconnect();
            } catch(Exception e) {
                // 切断時の例外は無視する
            }
        }
        return null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.loadCredits();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Credits credits = (Credits) result;
        // After cancel(true) from the activity, neither callback runs.
        if (!isCancelled()) {
            if (credits != null) {
                this.callback.onCreditsLoaded(credits);
            } else {
                this.callback.onCreditsFailed();
            }
        }
    }
}
