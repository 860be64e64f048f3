/*
 * Runs TwitLongerClient.readPost on the string in params[0] on a background thread. It then passes
 * the resulting map to a MapListener, unless the task was cancelled.
 */
package jp.r246.twicca.twitlonger;

import android.os.AsyncTask;

import java.util.HashMap;

import jp.r246.twicca.net.TwitLongerClient;

public final class MapRequestTask extends AsyncTask {
	private boolean cancelled;    
    private MapListener listener;
	
    public MapRequestTask(MapListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return TwitLongerClient.readPost((String) params[0]);
	}

	@Override
	protected final void onCancelled() {
		// onPostExecute checks this flag, so a cancelled task never reaches the listener.
		cancelled = true;
	}

	@Override
	protected final void onPostExecute(Object result) {
		HashMap response = (HashMap) result;
		if (cancelled) {
			return;
		}
		listener.onResult(response);
	}
}
