package com.ixmetor.extremevfx.views;

import android.content.Context;
import android.widget.Checkable;

/**
 * A row wrapper that passes the checked state on to its checkable row.
 */
class CheckableDragItemView extends DragItemView implements Checkable {
	CheckableDragItemView(Context context) {
		super(context);
	}

	@Override
	public boolean isChecked() {
		// The first child must implement Checkable. With no child, or a child that does not, every
		// call here throws.
		return ((Checkable) getChildAt(0)).isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		((Checkable) getChildAt(0)).setChecked(checked);
	}

	@Override
	public void toggle() {
		((Checkable) getChildAt(0)).toggle();
	}
}
