/*
 * Scrolls a SortableListView step by step while a drag sits in its top or bottom scroll zone.
 * start posts this runnable to the list, and each run posts itself again. Each run turns the
 * drag's depth into the zone into a speed through the list's scrollProfile and moves by speed
 * times elapsed milliseconds, limited to one list height. It then repositions the list and updates
 * the drag position. Scrolling ends when a stop is requested, when the edge is reached, or when
 * there are no child views.
 */
package com.ixmetor.extremevfx.views;

import android.os.SystemClock;
import android.view.View;

class AutoScroller implements Runnable{
	final SortableListView list;
	private float speed ;
	private long startTime,lastTime,currentTime;
	private float elapsed;
	private int scrollDelta;
	private int scrollDirection;
	private boolean running,stopRequested;
	public AutoScroller(SortableListView list) {
		super();
		this.list = list;
		running = false;
	}
	
	/**
	 * Ignored while already running, so repeated calls do not queue extra runs. Direction 0
	 * scrolls up, and any other value scrolls down.
	 */
	public void start(int scrollDirection) {
		if (!running) {
			stopRequested = false;
			running = true;

			startTime = SystemClock.uptimeMillis();
			lastTime = startTime;
			this.scrollDirection = scrollDirection;

			list.post(this);
		}
	}

	/**
	 * An immediate stop removes the pending run. Otherwise the next run sees stopRequested, clears
	 * running and does not repost.
	 */
	public void stop(boolean immediately) {
		if (immediately) {
			list.removeCallbacks(this);
			running = false;
		} else {
			stopRequested = true;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns -1 when idle, so callers can compare it with a direction without also checking
	 * isRunning.
	 */
	public int getScrollDirection() {
		return running ? scrollDirection : -1;
	}

	@Override
	public void run() {
		if (stopRequested) {
			running = false;
			return;
		}
		int firstPosition = list.getFirstVisiblePosition();
		int lastPosition = list.getLastVisiblePosition();
		int count = list.getCount();
		int paddingTop = list.getPaddingTop();
		int listHeight = list.getHeight()
			- paddingTop - list.getPaddingBottom();
		// offset is the lower of the touch point and the floating view's bottom, and offsetBottom
		// is the higher of the touch point and its top. These measure how deep the drag reaches
		// into the bottom or top zone.
		int offset = Math.min(list.touchY,
			list.floatViewMid + list.floatViewHalfHeight);
		int offsetBottom = Math.max(list.touchY,
			list.floatViewMid - list.floatViewHalfHeight);

		if (scrollDirection == 0) {
			// Moving top
			View first = list.getChildAt(0);
			if (first == null) {
				// Nothing to scroll, the list is not laid out yet
				running = false;
				return;
			}
			if (firstPosition == 0
				&& first.getTop() == paddingTop) {
				running = false;
				return;
			}
			speed = list.scrollProfile.interpolate(( (list.upScrollStartY - offsetBottom)) / list.upScrollHeight, lastTime);
		} 
		else 
		{
			// Moving bottom
			View last = list.getChildAt(lastPosition - firstPosition);
			if (last == null) {
				// Nothing to scroll, the list is not laid out yet
				running = false;
				return;
			}
			// The pre-decrement turns count into the last adapter index, so scrolling down stops
			// once the last item's bottom is inside the padded area.
			if (lastPosition == --count
				&& last.getBottom() <= listHeight + paddingTop) {
				running = false;
				return;
			}
			speed = -list.scrollProfile.interpolate( ( (offset - list.downScrollStartY)) / list.downScrollHeight, lastTime);
		}

		currentTime = SystemClock.uptimeMillis();
		elapsed = currentTime - lastTime;
		// For example, a speed of 0.5 for 16 ms gives a delta of 8. A delta of 0 or more anchors
		// on the first visible row, and a negative one keeps the last visible row as the anchor.
		scrollDelta = Math.round(speed * elapsed);
		if (scrollDelta >= 0) {
			scrollDelta = Math.min(listHeight, scrollDelta);
			lastPosition = firstPosition;
		} else {
			scrollDelta = Math.max(-listHeight, scrollDelta);
		}
		View last = list.getChildAt(lastPosition - firstPosition);
		int lastTop = last.getTop() + scrollDelta;

		// Keeps the first row from being pulled below the top padding.
		if (lastPosition == 0 && lastTop > paddingTop) {
			lastTop = paddingTop;
        }

        // blockLayout is true only while this run repositions and lays out the list itself.
        list.blockLayout = true;
		list.setSelectionFromTop(
			lastPosition, lastTop - paddingTop);
		list.layoutChildren();
		list.invalidate();
		list.blockLayout = false;

		// Update the scroller state
		list.updateDragPosition(lastPosition, last, false);

		// Saving the time here makes the next step use only the time since this one.
		lastTime = currentTime;

		// Schedule the next run
		list.post(this);
		
	}

}
