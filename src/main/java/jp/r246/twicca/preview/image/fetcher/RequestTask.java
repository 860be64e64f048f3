/*
 * Base class for the background fetchers. On the worker thread, doInBackground runs download,
 * which performs an HTTP GET with the configured user agent and referer, stores the response URL
 * in pageUrl, and on success hands the body to the subclass's parse. On the UI thread,
 * onPostExecute reports pageUrl and the stored result to the listener. setUserAgent and setReferer
 * alter the shared config, so they must be called before the task runs, because download reads
 * that config when it creates the client.
 */
package jp.r246.twicca.preview.image.fetcher;

import android.os.AsyncTask;

import java.io.InputStream;

import jp.r246.twicca.http.HttpClient;
import jp.r246.twicca.http.HttpConfig;
import jp.r246.twicca.http.HttpResponse2;

public abstract class RequestTask extends AsyncTask {
    private ResultCallback listener;
    private String url;
    /**
     * Starts null, takes the response URL in download, and may be overwritten by a subclass inside
     * parse.
     */
    protected String pageUrl;
    private String result;
    private HttpConfig client;
    /**
     * Prepended to a non-null result in onPostExecute; it starts empty.
     */
    private String prefix;

    public RequestTask(ResultCallback listener, String url) {
        this.listener = listener;
        this.url = url;
        this.pageUrl = null;
        this.client = new HttpConfig();
        this.prefix = "";
    }


    /**
     * Returns the boxed status code. If the request throws before any response arrives, the
     * initial value is returned instead.
     */
    private Integer download() {
        // 999 stands for "no response received"
        int statusCode = 999;
        HttpClient session = null;

        try {
            session = new HttpClient(this.client);
            HttpResponse2 ret = session.get2(this.url);
            statusCode = ret.statusCode;
            this.pageUrl = ret.url;

            // parse runs only for a successful response. On failure the result is cleared, but
            // pageUrl still holds the response URL.
            if (ret.isSuccess()) {
                this.result = this.parse(ret.content);
            } else {
                this.result = null;
            }
        } catch (Exception ex) {
            result = null;
        } finally {
            try {
                // Always attempts to disconnect; any error, including one raised when no session
                // was created, is ignored.
                session.disconnect();
            } catch (Exception e) { /* NOP */ }
        }
        return statusCode;
    }

    protected abstract String parse(InputStream stream);

    public final void setUserAgent(String userAgent) {
        this.client.userAgent = userAgent;
    }

    public final void setReferer(String referer) {
        this.client.referer = referer;
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        return this.download();
    }

    @Override
    protected void onPostExecute(Object result) {
        int statusCode = ((Integer) result).intValue();

        // A cancelled task never calls the listener.
        if (!this.isCancelled()) {
            if (this.result == null) {
                // A null result is passed as plain null, with no prefix added.
                this.listener.onPreviewLoaded(this.pageUrl, null);
            } else {
                this.listener.onPreviewLoaded(this.pageUrl, this.prefix + this.result);
            }
        }
    }
}
