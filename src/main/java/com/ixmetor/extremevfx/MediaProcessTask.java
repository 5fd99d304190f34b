/*
 * Reads and fills the shared MainApp.mediaProcess on a worker thread. onPostExecute then calls
 * openVideoDetail on the UI thread, even when frame extraction failed.
 */
package com.ixmetor.extremevfx;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.ixmetor.extremevfx.model.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Probes the picked clip and keeps its first frame at its preview path, off the UI thread, then
 * opens the editor.
 */
class MediaProcessTask extends AsyncTask<Void, Void, Void> {

	final LaunchActivity activity;

	MediaProcessTask(LaunchActivity parent) {
		activity = parent;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Probing comes first because the editor then reads the clip's width, height and duration
		// from this same object.
		MainApp.mediaProcess.probe();
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(MainApp.mediaProcess.getSourcePath());
			// Time 0 asks for a frame at the clip start; a null bitmap means no preview file is
			// written.
			Bitmap frame = retriever.getFrameAtTime(0);
			if (frame != null) {
				FileOutputStream out = new FileOutputStream(MainApp.mediaProcess.getPreviewPath());
				frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Failures are only logged, so the editor still opens, possibly without a preview
			// image.
			Logger.log("MediaProcessTask", e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.openVideoDetail();
	}
}
