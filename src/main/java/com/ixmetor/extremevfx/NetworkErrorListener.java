package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class NetworkErrorListener implements DialogInterface.OnClickListener {
	final FFmpegUpdateActivity activity;
	NetworkErrorListener(FFmpegUpdateActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
