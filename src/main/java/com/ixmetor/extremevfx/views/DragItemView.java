package com.ixmetor.extremevfx.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Wraps one row of a SortableListView, so the list can hide the row while it is dragged.
 */
class DragItemView extends FrameLayout {
	/**
	 * Only built in code; there is no constructor taking XML attributes.
	 */
	DragItemView(Context context) {
		super(context);
	}
}
