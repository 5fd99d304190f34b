/*
 * Drives the buy screen's progress bar and download state around a file download. Before the
 * download starts, it shows the bar and marks the effect as not downloaded. Progress updates
 * switch the bar to determinate. At the end it restores the bar and button label, and sets
 * downloaded only if the file exists and its MD5 matches the effect's password field.
 */
package com.ixmetor.extremevfx;

import android.view.View;

import com.ixmetor.extremevfx.util.Md5Utils;
import com.ixmetor.extremevfx.helper.FileDownloadTask;

import java.io.File;

class DownloadTask extends FileDownloadTask {


    //~ Methods ---------------------------------------------------------------
      final EffectBuyActivity activity;
    DownloadTask(EffectBuyActivity effectBuyActivity, File videoFile) {
    	super(videoFile);
    	this.activity = effectBuyActivity;
	}
    /**
     * Clearing downloadTask and re-enabling buyButton happen on both paths. That way a failure,
     * such as a missing password key making getString throw, still lets the user try again.
     */
    protected void onDownloadDone(Boolean result)
    {
        try {
        	activity.progressBar.setVisibility(View.GONE);
        	activity.progressBar.setIndeterminate(true);
        	activity.buyButton.setText(R.string.download);

            if (activity.videoFile.exists()
                && Md5Utils.matchesMd5(
                		activity.effectInfo.getString("password"),
                		activity.videoFile))
            {
            	activity.downloadedView.setText(R.string.downloadedYes);
                activity.downloaded = true;
            } else {
            	activity.downloadedView.setText(R.string.downloadedNo);
                activity.downloaded = false;
            }

            activity.downloadTask = null;
            activity.buyButton.setEnabled(true);
        } catch (Exception e) {
        	activity.downloadedView.setText(R.string.downloadedNo);
            activity.downloadTask = null;
            activity.buyButton.setEnabled(true);
        }
    }

    protected void updateProgress(Integer... progress)
    {
    	activity.progressBar.setIndeterminate(false);
    	// Only the first value passed in is shown on the bar.
    	activity.progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        onDownloadDone(result);
    }

    @Override
    protected void onPreExecute()
    {
    	activity.progressBar.setVisibility(View.VISIBLE);
        activity.downloaded = false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateProgress(progress);
    }
}
