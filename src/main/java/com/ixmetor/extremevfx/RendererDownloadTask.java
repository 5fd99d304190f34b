/*
 * The superclass DownloadTask does the work, while this class owns the launch activity's
 * progressDialog: it creates the dialog before the work, updates it from progress arrays and
 * dismisses it at the end. TaskResult.NONE moves on to renderer detection, UNZIP shows the
 * no-space error, and any other result shows the network error.
 */
package com.ixmetor.extremevfx;

import android.app.ProgressDialog;

import com.ixmetor.extremevfx.helper.DownloadTask;
import com.ixmetor.extremevfx.helper.TaskResult;

import java.io.File;

/**
 * Downloads and extracts the renderer on first start, showing the progress dialog.
 */
class RendererDownloadTask extends DownloadTask {

	final LaunchActivity activity;
	private final String downloadingLabel;
	private final String extractingLabel;

	RendererDownloadTask(LaunchActivity parent, File archive, boolean redirect, String folder,
			String downloadingLabel, String extractingLabel) {
		super(archive, redirect, folder);
		this.activity = parent;
		this.downloadingLabel = downloadingLabel;
		this.extractingLabel = extractingLabel;
	}

	@Override
	protected void onPreExecute() {
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so only onPostExecute closes it.
		activity.progressDialog.setCancelable(false);
		// Max is 100 because both the download and the extract progress arrive as percentages.
		activity.progressDialog.setMax(100);
		activity.progressDialog.setMessage(downloadingLabel);
		activity.progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// This cast relies on the superclass publishing Integer arrays; any other array type
		// throws ClassCastException here.
		Integer[] progress = (Integer[]) values;
		// progress[0] is the download percent; a negative value hands over to the extract percent
		if (progress[0] >= 0) {
			activity.progressDialog.setProgress(progress[0]);
		} else {
			activity.progressDialog.setMessage(extractingLabel);
			activity.progressDialog.setProgress(progress[1]);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		activity.progressDialog.dismiss();
		if (result == TaskResult.NONE) {
			activity.startRendererDetection();
		} else if (result == TaskResult.UNZIP) {
			activity.showNoSpaceError();
		} else {
			activity.showNetworkError();
		}
	}
}
