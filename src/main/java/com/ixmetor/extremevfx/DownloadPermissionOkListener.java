/*
 * Dialog button handler that calls startEngineDownload on the launch activity it holds, ignoring
 * which button fired.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class DownloadPermissionOkListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	DownloadPermissionOkListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.startEngineDownload();
    }
}
