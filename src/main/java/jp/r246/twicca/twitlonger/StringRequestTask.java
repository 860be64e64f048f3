/*
 * Posts a message through TwitLongerClient.postMessage on a background thread. It passes the
 * returned string to a StringListener unless the task was cancelled.
 */
package jp.r246.twicca.twitlonger;

import android.os.AsyncTask;

import jp.r246.twicca.net.TwitLongerClient;

public final class StringRequestTask extends AsyncTask {
	private boolean cancelled;
	private StringListener listener;

	public StringRequestTask(StringListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// execute must receive a String[] array itself, holding the message, user name, track and
		// password in that order. Any other array type fails this cast.
		String[] string = (String[]) params;
		String message = string[0];
		String userName = string[1];
		String track = string[2];
        String password = string[3];

        String response = TwitLongerClient.postMessage(message, userName, track, password);
		return response;
	}

	@Override
	protected final void onCancelled() {
		cancelled = true;
	}

	@Override
	protected final void onPostExecute(Object result) {
		String response = (String) result;
		if (cancelled) {
			return;
		}
		listener.onResult(response);
	}
}
