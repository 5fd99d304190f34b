/*
 * Dialog button handler that calls sendUnsupportedReport on the launch activity it holds, whatever
 * button index is passed.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class UnsupportedOkListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	UnsupportedOkListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.sendUnsupportedReport();
    }
}
