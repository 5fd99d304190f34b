/*
 * Combines the position-change, drag and scroll callbacks into one listener type.
 */
package com.ixmetor.extremevfx.views;

public interface SortableListener extends OnPositionChangeListener, DragListener, ScrollListener {
}
