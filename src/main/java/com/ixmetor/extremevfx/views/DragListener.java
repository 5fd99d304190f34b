package com.ixmetor.extremevfx.views;

/**
 * Drag events of a SortableListView; the list reports none beyond its position changes.
 */
public interface DragListener {
}
