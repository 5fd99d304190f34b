/*
 * Dialog button handler that finishes the launch activity, whatever button index the dialog
 * reports.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class UnsupportedCancelListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	UnsupportedCancelListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
