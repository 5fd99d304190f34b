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
	                int currentPos = activity.mediaPlayer.getCurrentPosition();
	                activity.seekBar.setProgress(currentPos);
	            }
	        } catch (InterruptedException e) {
			} catch (Exception e) {
			}
	    }
	}
}
