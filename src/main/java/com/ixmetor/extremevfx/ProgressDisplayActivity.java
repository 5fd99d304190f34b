package com.ixmetor.extremevfx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmetor.extremevfx.ffmpegsupport.FFmpegCommand;
import com.ixmetor.extremevfx.model.FfmpegJob;
import com.ixmetor.extremevfx.widget.ProgressWatcher;

import java.util.ArrayList;

/**
 * Shows the finished and pending render jobs, each with its title, progress and text, and lets
 * the user cancel them.
 */
public class ProgressDisplayActivity extends Activity {

	private LinearLayout jobList;
	private final ArrayList<FfmpegJob> shownJobs = new ArrayList<FfmpegJob>();
	private final ArrayList<ProgressWatcher> watchers = new ArrayList<ProgressWatcher>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_display);
		jobList = (LinearLayout) findViewById(R.id.jobList);
		// Registered so the render service can refresh this screen. It is cleared again in
		// onDestroy.
		FFmpegCommand.setDisplayActivity(this);
		refreshProgress();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FFmpegCommand.clearDisplayActivity();
		// Without this, the job texts would keep updating bars on a destroyed screen.
		detachWatchers();
	}

	public void refreshProgress() {
		// Detach first; otherwise each refresh adds another watcher to every job's text.
		detachWatchers();
		jobList.removeAllViews();
		showJobs(FFmpegCommand.getFinishedJobs());
		showJobs(FFmpegCommand.getPendingJobs());
	}

	public void onCancelClick(View view) {
		FFmpegCommand.cancelAll(true);
	}

	private void showJobs(ArrayList jobs) {
		if (jobs == null) {
			return;
		}
		// A copy, since the render service changes the lists while they are shown
		for (Object item : new ArrayList(jobs)) {
			FfmpegJob job = (FfmpegJob) item;
			View row = getLayoutInflater().inflate(R.layout.progress_item, jobList, false);
			((TextView) row.findViewById(R.id.titleText)).setText(job.titleText);
			((TextView) row.findViewById(R.id.contentText)).setText(job.lastText != null ? job.lastText : job.waitingText);
			// The bar follows the percent the service writes into the job's progress text
			ProgressWatcher watcher = new ProgressWatcher();
			watcher.setProgressBar((ProgressBar) row.findViewById(R.id.renderProgress));
			// Seeds the bar with the current text, since the watcher only sees later changes.
			watcher.afterTextChanged(job.progressText.getText());
			job.progressText.addTextChangedListener(watcher);
			shownJobs.add(job);
			watchers.add(watcher);
			jobList.addView(row);
		}
	}

	private void detachWatchers() {
		// shownJobs and watchers are parallel lists, so index i pairs a job with its own watcher.
		for (int i = 0; i < shownJobs.size(); i++) {
			shownJobs.get(i).progressText.removeTextChangedListener(watchers.get(i));
		}
		shownJobs.clear();
		watchers.clear();
	}
}
