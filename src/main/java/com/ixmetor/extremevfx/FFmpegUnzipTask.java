/*
 * Drives the FFmpeg update screen from a DownloadTask that downloads and then unzips the binary
 * into a folder. While the task runs, it writes its progress into the activity's progress bar and
 * label. At the end it installs the binary and closes the screen, shows a storage or network
 * error, or just finishes if it was cancelled. It also sets the activity's finishOnBack flag,
 * which is false while extraction is running and true again once a result arrives.
 */
package com.ixmetor.extremevfx;

import android.view.View;
import android.widget.Toast;

import com.ixmetor.extremevfx.helper.DownloadTask;
import com.ixmetor.extremevfx.helper.TaskResult;
import com.ixmetor.extremevfx.model.Logger;

import java.io.File;

/**
 * Custom async helper task to update FFmpeg binary
 */
class FFmpegUnzipTask extends DownloadTask {

    final FFmpegUpdateActivity activity;

    private final String extractingLabel;

    FFmpegUnzipTask(FFmpegUpdateActivity parent, File file, boolean redirect, String folder, String extractingLabel) {
        super(file, redirect, folder);
        activity = parent;
        this.extractingLabel = extractingLabel;
    }

    protected void onTaskResult(TaskResult result) {
        // A result of any kind, cancelled or not, lets the back key close the screen again.
        activity.finishOnBack = true;


        // When the task was cancelled, the views are left as they are and the activity simply
        // finishes.
        if (!isCancelled()) {

            activity.progressBar.setVisibility(View.GONE);
            activity.progressTextView.setVisibility(View.GONE);

            // NONE means the download and extraction both succeeded, so the binary is installed
            // before the success toast and the screen closes.
            if (result == TaskResult.NONE) {
                activity.installBinary();
                Toast.makeText(activity, R.string.ffmpegUpdateSuccessful, Toast.LENGTH_LONG).show();
                activity.finish();
            } else if (result == TaskResult.UNZIP) {
                Logger.log(FFmpegUpdateActivity.logTag, "Error while unzipping.");
                activity.showNoSpaceError();
            } else {
                activity.showNetworkError();
            }

        } else {
            activity.finish();
        }

    }

    protected void onProgress(Integer... progress) {
        if (!isCancelled()) {
            // Each update carries two values: index 0 is the download percent and index 1 is the
            // extraction percent, and a negative value marks the phase as inactive. For example,
            // (-1, 40) shows the extracting label with "40%", while (75, x) shows "Downloading
            // 75%" whatever x is.
            if (progress[0].intValue() >= 0) {
                activity.progressTextView.setText(activity.downloadingText + " " + progress[0] + "%");
                activity.progressBar.setProgress(progress[0]);
            } else if (progress[1].intValue() >= 0) {
                // While extraction runs, finishOnBack stays false so that back does not close the
                // screen mid-unzip.
                activity.finishOnBack = false;
                activity.progressTextView.setText(extractingLabel + " " + progress[1] + "%");
                activity.progressBar.setProgress(progress[1]);
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onTaskResult((TaskResult) result);
    }

    @Override
    protected void onPreExecute() {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.progressTextView.setVisibility(View.VISIBLE);
        activity.progressTextView.setText(activity.downloadingText + " 0%");
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        // The cast works only when DownloadTask publishes its progress as an Integer array; any
        // other array type throws ClassCastException.
        onProgress((Integer[])progress);
    }
    
    
}
