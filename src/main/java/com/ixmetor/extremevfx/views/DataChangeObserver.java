/*
 * Cancels the list's drag whenever the adapter data changes or is invalidated, but only while the
 * list is in the DRAGGING state.
 */
package com.ixmetor.extremevfx.views;

import android.database.DataSetObserver;

class DataChangeObserver extends DataSetObserver {
	
	final SortableListView list;

	DataChangeObserver(SortableListView list) {
		super();
		this.list = list;
	}

	// Cancels a running drag when the list data changes
	private void cancelDragIfDragging() {
		if (list.dragState == SortableListView.DRAGGING) {
			list.cancelDrag();
		}
	}

	@Override
	public void onChanged() {
		cancelDragIfDragging();
	}

	@Override
	public void onInvalidated() {
		cancelDragIfDragging();
	}
}
