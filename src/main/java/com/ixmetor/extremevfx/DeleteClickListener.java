/*
 * Responds to the delete button by showing a cancelable confirmation dialog. Only its OK button,
 * through ConfirmDeleteListener, deletes the video; Cancel just dismisses it.
 */
package com.ixmetor.extremevfx;

import android.app.AlertDialog;
import android.view.View;

class DeleteClickListener implements View.OnClickListener {
	final VideoPlayerActivity activity;
	DeleteClickListener(VideoPlayerActivity videoPlayerActivity) {
		this.activity = videoPlayerActivity;
	}
	public void onClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.
		setTitle(R.string.confirm_delete)
		.setMessage(R.string.delete_video)
		.setCancelable(true)
		.setPositiveButton(android.R.string.ok,
				new ConfirmDeleteListener(this))
		.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

}
