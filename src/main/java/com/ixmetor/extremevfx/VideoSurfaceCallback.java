/*
 * Hands the surface holder to the activity's media player once the surface is created; surface
 * changes and destruction are ignored. onCreate creates the player before registering this
 * callback, so the field is set when it runs.
 */
package com.ixmetor.extremevfx;

import android.view.SurfaceHolder;

/**
 * Shows the player's video on the surface once it exists.
 */
class VideoSurfaceCallback implements SurfaceHolder.Callback {
	final VideoPlayerActivity activity;
	VideoSurfaceCallback(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void surfaceCreated(SurfaceHolder holder) {
		activity.mediaPlayer.setDisplay(holder);
	}
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
