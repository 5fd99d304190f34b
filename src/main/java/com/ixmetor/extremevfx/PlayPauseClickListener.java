/*
 * Toggles playback. Pausing re-enables the delete button and starting disables it, so delete stays
 * off while the video plays.
 */
package com.ixmetor.extremevfx;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
	final VideoPlayerActivity activity;
	PlayPauseClickListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	@Override
	public void onClick(View v) {
	    if (activity.mediaPlayer.isPlaying()) {
	        activity.mediaPlayer.pause();
	        activity.deleteButton.setEnabled(true);
	    }else {
	        activity.mediaPlayer.start();
	        activity.deleteButton.setEnabled(false);
	    }
	}

}
