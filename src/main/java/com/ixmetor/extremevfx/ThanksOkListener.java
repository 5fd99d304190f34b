/*
 * After the thank-you dialog, saves the effect locally and marks it available. It then sets the
 * downloaded state by checking that the video file exists and its MD5 matches the effect's
 * password field.
 */
package com.ixmetor.extremevfx;

import android.content.DialogInterface;

import com.ixmetor.extremevfx.util.Md5Utils;

class ThanksOkListener implements DialogInterface.OnClickListener {
	final ShowBoughtThanksRunnable parent;
	ThanksOkListener(ShowBoughtThanksRunnable showBoughtThanksRunnable) {
		this.parent = showBoughtThanksRunnable;
	}
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.saveEffectLocally();

		parent.activity.statusView.setText(R.string.statAvailable);
		// available is set first, so it stays true even if the MD5 check throws. The exception
		// then skips the remaining label updates.
		try {
			parent.activity.available = true;
			if (parent.activity.videoFile.exists()
					&& Md5Utils.matchesMd5(parent.activity.effectInfo.getString("password"),
							parent.activity.videoFile)) {
				parent.activity.downloadedView.setText(R.string.downloadedYes);
				parent.activity.downloaded = true;
			} else {
				parent.activity.downloadedView.setText(R.string.downloadedNo);
				parent.activity.downloaded = false;
			}
			parent.activity.buyButton.setText(R.string.download);

		} catch (Exception e) {
		}
	}
}
