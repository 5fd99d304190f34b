/*
 * Plays one file path taken from the launching intent. Each listener object holds this activity
 * and uses its package-private fields (player, seek bar, time labels, delete button), so those
 * fields are the state they share. The MediaPlayer is created and prepared asynchronously in
 * onCreate and released in onDestroy.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmetor.extremevfx.model.Logger;

import java.io.IOException;

/**
 * Plays the video named by the "videoname" extra, with play/pause, stop, a seek bar and delete.
 */
public class VideoPlayerActivity extends Activity {
	MediaPlayer mediaPlayer;
	/**
	 * The delete button, disabled while the video plays.
	 */
	Button deleteButton;
	SeekBar seekBar;
	TextView durationView;
	TextView currentTimeView;
	String videoPath;

	/**
	 * Gives minutes and seconds, both zero-padded: 75300 ms gives "01:15"; minutes never roll over
	 * into hours.
	 */
	final String formatTime(int millis) {
		int seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);

		videoPath = getIntent().getStringExtra("videoname");
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		durationView = (TextView) findViewById(R.id.duration);
		currentTimeView = (TextView) findViewById(R.id.currentTime);
		deleteButton = (Button) findViewById(R.id.delete);
		findViewById(R.id.playPause).setOnClickListener(new PlayPauseClickListener(this));
		findViewById(R.id.stop).setOnClickListener(new StopClickListener(this));
		deleteButton.setOnClickListener(new DeleteClickListener(this));
		seekBar.setOnSeekBarChangeListener(new VideoSeekBarListener(this));

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
		mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
		((SurfaceView) findViewById(R.id.videoSurface)).getHolder().addCallback(new VideoSurfaceCallback(this));
		try {
			mediaPlayer.setDataSource(videoPath);
			// Preparation completes later through VideoPreparedListener. An IOException from
			// setDataSource is only logged and leaves the player unprepared.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Logger.log("VideoPlayerActivity", e.toString());
		}
		// The updater starts at once, before preparation completes, on its own thread.
		new Thread(new ProgressUpdater(this)).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing the player and clearing the field also ends the ProgressUpdater thread
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
