package com.ixmetor.extremevfx.views;

import android.graphics.Point;

/**
 * Told where the effect box starts and ends, in source pixels, while it is moved or resized.
 */
public interface BoxChangedListener {
	void onDragStart(Point start, Point end);

	void onDragging(Point start, Point end);

	void onDragEnd(Point start, Point end);
}
