/*
 * Acts only when a drag ends and stores both corners on the editor, which reads them when an
 * effect is added.
 */
package com.ixmetor.extremevfx;

import android.graphics.Point;

import com.ixmetor.extremevfx.views.BoxChangedListener;

/**
 * Keeps where the effect box was left, in clip pixels.
 */
class EffectBoxListener implements BoxChangedListener {
	final VideoDetailActivity activity;
	EffectBoxListener(VideoDetailActivity videoDetailActivity) {
		this.activity = videoDetailActivity;
	}
	public void onDragStart(Point start, Point end) {
	}
	public void onDragging(Point start, Point end) {
	}
	public void onDragEnd(Point start, Point end) {
		// Copies are stored, so the editor's corners never share Point objects with the box view.
		activity.boxStart = new Point(start);
		activity.boxEnd = new Point(end);
	}
}
