package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class NoNetworkListener implements DialogInterface.OnClickListener {
	final LaunchActivity activity;
	NoNetworkListener(LaunchActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
