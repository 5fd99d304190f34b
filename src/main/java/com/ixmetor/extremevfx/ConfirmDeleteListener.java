/*
 * Handles OK in the delete confirmation: it pauses playback, re-enables the delete button, deletes
 * the video at the player's path and closes the player. An exception at any step skips the
 * remaining steps and is ignored.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

import java.io.File;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final DeleteClickListener parent;
	ConfirmDeleteListener(DeleteClickListener deleteClickListener) {
		this.parent = deleteClickListener;
	}
	public void onClick(DialogInterface dialog, int which) {
		try{
			File recordFile = new File(parent.activity.videoPath);
			parent.activity.mediaPlayer.pause();
			parent.activity.deleteButton.setEnabled(true);
			recordFile.delete();
			parent.activity.finish();
		}catch(Exception e){
		}
	}
}
