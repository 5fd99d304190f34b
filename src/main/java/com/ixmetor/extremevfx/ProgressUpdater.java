/*
 * Polls the player every 100 ms and moves the seek bar to the current position while playing. It
 * loops until the activity's mediaPlayer becomes null, ignoring any exception.
 */
package com.ixmetor.extremevfx;

class ProgressUpdater implements Runnable {
	final VideoPlayerActivity activity;
	ProgressUpdater(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void run() {
	    while (activity.mediaPlayer != null) {
	        try {
	            Thread.sleep(100);
	            // check if playing
	            if (activity.mediaPlayer.isPlaying()) {
	                activity.seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
	            }
	        } catch (InterruptedException e) {
			} catch (Exception e) {
			}
	    }
	}
}
