package com.ixmetor.extremevfx.views;

import android.graphics.Point;
import android.view.View;

/**
 * Makes the image a SortableListView drags in place of a row.
 */
public interface ShadowProvider {
	/**
	 * position excludes header rows. Returning null refuses the drag.
	 */
	View createShadow(int position);

	/**
	 * May move the shadow position given for the touch point.
	 */
	void measureShadow(View shadow, Point outTouch, Point outShadow);

	/**
	 * Called when a drag ends or is cancelled, with the view that createShadow returned.
	 */
	void releaseShadow(View shadow);
}
