package com.ixmetor.extremevfx;

import com.ixmetor.extremevfx.helper.EffectBuilder;
import com.ixmetor.extremevfx.views.OnPositionChangeListener;

/**
 * Moves a dragged effect to the place it was dropped, which changes the render order.
 */
class EffectMoveListener implements OnPositionChangeListener {
	final VideoDetailActivity activity;
	EffectMoveListener(VideoDetailActivity videoDetailActivity) {
		this.activity = videoDetailActivity;
	}
	public void onPositionChanged(int oldPosition, int newPosition) {
		EffectBuilder effect = activity.sorterAdapter.getEffect(oldPosition);
		// The effect is removed before it is reinserted, so newPosition is an index into the list
		// without it.
		activity.sorterAdapter.removeEffect(effect);
		activity.sorterAdapter.addEffect(effect, newPosition);
		activity.sorterAdapter.notifyDataSetChanged();
	}
}
