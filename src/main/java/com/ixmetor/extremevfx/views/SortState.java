/*
 * Keeps per-list sorting state: a text buffer, an offset, a starting position and an active flag.
 * reset sets the starting position to 0 and marks the state active.
 */
package com.ixmetor.extremevfx.views;

class SortState {
	
	final SortableListView list;
	StringBuilder buffer;

	private int offset;
	private int fromPosition;
	private boolean active;

	public SortState(SortableListView list) {
		super();
		this.list = list;
		buffer = new StringBuilder();
		offset = 0;
		fromPosition = 0;
		active = false;
	}

	public void reset() {
		fromPosition = 0;
		active = true;
	}

	public void onDragEnd() {

	}

	public void onDragCancel() {
	}
}
