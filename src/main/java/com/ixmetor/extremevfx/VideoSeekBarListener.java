/*
 * Keeps the time label in step with the seek bar, and seeks the player only on user drags, not on
 * programmatic updates. Touching the bar starts playback and disables delete; releasing it pauses
 * and re-enables delete.
 */
package com.ixmetor.extremevfx;

import android.widget.SeekBar;

class VideoSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	
	final VideoPlayerActivity activity;
	VideoSeekBarListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    activity.currentTimeView.setText(activity.formatTime(progress));
	    if (fromUser)
	        activity.mediaPlayer.seekTo(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	    activity.mediaPlayer.start();
	    activity.deleteButton.setEnabled(false);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	    activity.mediaPlayer.pause();
	    activity.deleteButton.setEnabled(true);
	}

}
