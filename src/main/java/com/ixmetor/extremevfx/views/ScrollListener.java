package com.ixmetor.extremevfx.views;

/**
 * Scroll events of a SortableListView; the list reports none beyond its position changes.
 */
public interface ScrollListener {
}
