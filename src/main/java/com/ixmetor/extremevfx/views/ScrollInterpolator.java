/*
 * Linear profile: it ignores the time and returns depth times the list's maxScrollSpeed, so a
 * depth of 0.5 gives half the maximum speed.
 */
package com.ixmetor.extremevfx.views;

class ScrollInterpolator implements Interpolator {
	final SortableListView list;
	
	ScrollInterpolator(SortableListView list) {
		this.list = list;
	}

	@Override
	public float interpolate(float input, long time) {
		return input * list.maxScrollSpeed;
	}
}
