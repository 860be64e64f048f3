/*
 * Restarts the preview video from the start each time it finishes, so inline playback loops.
 */
package jp.r246.twicca.preview;

import android.media.MediaPlayer;

final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
	final AbstractPreviewer host;
	
	PreviewCompletionListener(AbstractPreviewer host) {
		this.host = host;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		host.videoView.seekTo(0);
		host.videoView.start();
	}
}
