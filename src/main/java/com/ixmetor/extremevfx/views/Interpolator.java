/*
 * Maps a depth and a time to a value, which AutoScroller uses as its scroll speed.
 */
package com.ixmetor.extremevfx.views;

public interface Interpolator {
	float interpolate(float depth, long time);
}
