/*
 * Dialog button handler that finishes the launch activity; neither the dialog nor the button index
 * is examined.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class LaunchNoSpaceErrorListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	LaunchNoSpaceErrorListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
