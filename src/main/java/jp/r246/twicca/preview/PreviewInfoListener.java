/*
 * Shows the previewer's spinner while video playback buffers and hides it when buffering ends. It
 * is registered only on API 17 and up.
 */
package jp.r246.twicca.preview;

import android.media.MediaPlayer;
import android.view.View;

final class PreviewInfoListener implements MediaPlayer.OnInfoListener {
	final AbstractPreviewer host;
	
	PreviewInfoListener(AbstractPreviewer host) {
		this.host = host;
	}
	
	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			// Acts only when the spinner is hidden, so repeated buffering starts leave the running
			// animation as it is.
			if (host.progressContainer.getVisibility() != View.VISIBLE) {
				host.progressImage.clearAnimation();
				host.progressImage.startAnimation(host.progressAnimation);
				host.progressContainer.setVisibility(View.VISIBLE);
			}
			
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			host.progressContainer.setVisibility(View.INVISIBLE);
			
		}
		return false;
	}
}
