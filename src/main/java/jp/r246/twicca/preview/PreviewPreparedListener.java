/*
 * Once the video is ready, this reveals the video area, starts playback, keeps the surface on top
 * and updates the buttons for the current item.
 */
package jp.r246.twicca.preview;

import android.media.MediaPlayer;
import android.view.View;

final class PreviewPreparedListener implements MediaPlayer.OnPreparedListener {
	final AbstractPreviewer host;
	
	PreviewPreparedListener(AbstractPreviewer host) {
		this.host = host;
	}
	
	@Override
	public final void onPrepared(MediaPlayer mp) {
		host.videoContainer.setVisibility(View.VISIBLE);
		host.videoView.start();
		host.videoView.setZOrderOnTop(true);
		host.updateButtons();
	}
}
