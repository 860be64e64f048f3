/*
 * On any playback error, this tells the user, opens the original URL outside and closes the
 * previewer. Returning true marks the error as handled, so completion, which would restart
 * playback, is not signalled.
 */
package jp.r246.twicca.preview;

import android.media.MediaPlayer;
import android.widget.Toast;

import jp.r246.twicca.R;

final class PreviewErrorListener implements MediaPlayer.OnErrorListener {
	final AbstractPreviewer host;
	
	PreviewErrorListener(AbstractPreviewer host) {
		this.host = host;
	}
	
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(host, host.getString(R.string.CAN_NOT_PREVIEW_THIS_URL), Toast.LENGTH_SHORT).show();
		host.openOriginal();
		host.finish();
		return true;
	}
}
