/*
 * Once the player is prepared, sets the seek bar's maximum to the duration in milliseconds so
 * progress maps to playback position. It also shows the formatted duration and toasts the file
 * name.
 */
package com.ixmetor.extremevfx;

import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoPlayerActivity activity;
	VideoPreparedListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void onPrepared(MediaPlayer mp) {

	    activity.seekBar.setMax(activity.mediaPlayer.getDuration());
	    activity.durationView.setText(activity.formatTime(activity.mediaPlayer.getDuration()));
	    Toast.makeText(activity, new File(activity.videoPath).getName(), Toast.LENGTH_LONG).show();
	}

}
