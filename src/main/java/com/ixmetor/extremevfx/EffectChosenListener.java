/*
 * Forwards the effect picked in the dialog to the editor's useEffect, which loads it into the box
 * and the start-time bar.
 */
package com.ixmetor.extremevfx;

import com.ixmetor.extremevfx.dialog.EffectListener;
import com.ixmetor.extremevfx.model.EffectItem;

class EffectChosenListener implements EffectListener {
	final VideoDetailActivity activity;
	EffectChosenListener(VideoDetailActivity videoDetailActivity) {
		this.activity = videoDetailActivity;
	}
	public void onEffectSelected(EffectItem item) {
		activity.useEffect(item);
	}
}
