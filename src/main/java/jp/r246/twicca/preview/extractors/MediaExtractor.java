/*
 * Base task that runs extract on the URI given at construction. The listener passed to execute is
 * kept, extract runs on the background thread, and the resulting list goes to the listener unless
 * the task was cancelled.
 */
package jp.r246.twicca.preview.extractors;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

public abstract class MediaExtractor extends AsyncTask<ExtractorListener, Void, ArrayList> {

    private Uri uri;
    private ExtractorListener listener;

    public MediaExtractor(Uri uri) {
        this.uri = uri;
    }

    public abstract ArrayList extract(Uri uri);

    @Override
    protected ArrayList doInBackground(ExtractorListener... params) {
        // Only the first listener is kept, so execute needs at least one argument.
        listener = params[0];
        return extract(uri);
    }

    @Override
    protected void onPostExecute(ArrayList arrayList) {
        if (!isCancelled()) {
            listener.onExtracted(arrayList);
        }
    }

}
