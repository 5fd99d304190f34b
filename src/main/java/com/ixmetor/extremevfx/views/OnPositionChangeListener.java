/*
 * Callback that receives an item's old and new positions.
 */
package com.ixmetor.extremevfx.views;

public interface OnPositionChangeListener {
	void onPositionChanged(int oldPosition, int newPosition);
}
