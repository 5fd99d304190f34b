/*
 * When playback ends, pauses and rewinds the player to the start, zeroes the seek bar and
 * re-enables delete, just as the stop button does.
 */
package com.ixmetor.extremevfx;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoPlayerActivity activity;
	VideoCompletionListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void onCompletion(MediaPlayer mp) {
	    activity.mediaPlayer.pause();
	    activity.mediaPlayer.seekTo(0);
	    activity.seekBar.setProgress(0);
	    activity.deleteButton.setEnabled(true);
	}

}
