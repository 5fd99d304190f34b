package com.ixmetor.extremevfx;

import android.content.DialogInterface;

class NoSpaceErrorListener implements DialogInterface.OnClickListener {
	final FFmpegUpdateActivity activity;
	NoSpaceErrorListener(FFmpegUpdateActivity parent) {
		this.activity = parent;
	}
    public void onClick(DialogInterface dialog, int which)
    {
        activity.finish();
    }
}
