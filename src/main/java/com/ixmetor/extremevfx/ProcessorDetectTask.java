/*
 * A blocking loading dialog is stored in the launch activity's loadingDialog field before the work
 * starts. BinaryInstaller runs on a worker thread, and a false result shows the no-space error
 * once the dialog closes.
 */
package com.ixmetor.extremevfx;

import android.content.Context;
import android.os.AsyncTask;

import com.ixmetor.extremevfx.dialog.LoadingDialog;
import com.ixmetor.extremevfx.ffmpegsupport.BinaryInstaller;

/**
 * Installs the renderer found in the engine folder, behind the loading dialog.
 */
class ProcessorDetectTask extends AsyncTask<Context, Void, Boolean> {

	final LaunchActivity activity;

	ProcessorDetectTask(LaunchActivity parent) {
		this.activity = parent;
	}

	@Override
	protected void onPreExecute() {
		activity.loadingDialog = LoadingDialog.show(activity, R.string.installingRenderer, "", true, false, null, true);
	}

	@Override
	protected Boolean doInBackground(Context... contexts) {
		// execute must be given at least one Context, or contexts[0] throws.
		return BinaryInstaller.install(contexts[0]);
	}

	@Override
	protected void onPostExecute(Boolean installed) {
		activity.loadingDialog.dismiss();
		if (!installed) {
			activity.showNoSpaceError();
		}
	}
}
