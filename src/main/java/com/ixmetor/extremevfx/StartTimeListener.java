/*
 * Keeps the balloon above the bar's thumb, showing the progress as a time. The balloon is shown
 * when a touch starts, updated on each change and dismissed on release.
 */
package com.ixmetor.extremevfx;

import android.widget.SeekBar;

/**
 * Shows the picked start time of a play-once effect in the balloon above the seek bar.
 */
class StartTimeListener implements SeekBar.OnSeekBarChangeListener {
	final VideoDetailActivity activity;
	StartTimeListener(VideoDetailActivity videoDetailActivity) {
		this.activity = videoDetailActivity;
	}
	private int thumbX(SeekBar seekBar) {
		int[] location = new int[2];
		seekBar.getLocationOnScreen(location);
		int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		// The thumb's screen x is the bar's left edge plus its padding plus the track width scaled
		// by progress/max, with max floored at 1. For example, track 400, progress 30000 and max
		// 60000 give 200 past the padding.
		return location[0] + seekBar.getPaddingLeft() + track * seekBar.getProgress() / Math.max(1, seekBar.getMax());
	}
	private String formatTime(int millis) {
		// Formats minutes, zero-padded seconds and tenths: 75300 ms gives "1:15.3".
		return String.format("%d:%02d.%d", millis / 60000, millis / 1000 % 60, millis / 100 % 10);
	}
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		activity.balloon.updateText(thumbX(seekBar), formatTime(progress));
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
		activity.balloon.setXPosition(thumbX(seekBar));
		activity.balloon.setText(formatTime(seekBar.getProgress()));
		activity.balloon.show(seekBar);
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.balloon.dismiss();
	}
}
