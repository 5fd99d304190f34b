/*
 * Dialog button handler that closes the launch activity whichever button is pressed; nothing is
 * retried here.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class LaunchNetworkErrorListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	LaunchNetworkErrorListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
