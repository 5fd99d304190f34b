/*
 * Stops playback by pausing and rewinding to the start, zeroing the seek bar and re-enabling
 * delete.
 */
package com.ixmetor.extremevfx;

import android.view.View;

class StopClickListener implements View.OnClickListener {
	final VideoPlayerActivity activity;
	StopClickListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void onClick(View v) {
	    activity.mediaPlayer.pause();
	    activity.mediaPlayer.seekTo(0);
	    activity.seekBar.setProgress(0);
	    activity.deleteButton.setEnabled(true);
	}
}
