/*
 * Dialog button handler that finishes the launch activity it holds, whichever dialog or button
 * triggers it.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class DownloadPermissionCancelListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	DownloadPermissionCancelListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
