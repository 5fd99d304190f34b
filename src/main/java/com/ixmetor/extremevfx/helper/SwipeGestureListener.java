/*
 * Ends a sliding panel swipe on a fling, reading and changing the panel's fields directly.
 */
package com.ixmetor.extremevfx.helper;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    SwipeGestureListener(SlidingPanel slidingPanel) {
        super();
        this.panel = slidingPanel;
    }

    @Override
    public final boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        if (panel.enabled && panel.swiping) {
            // A fifth of the content width, e.g. 100 for 500 pixels; a fling faster than
            // minVelocity animates only while offset lies within that margin on the side it starts
            // from.
            int threshold = panel.contentView.getWidth() / 5;
            if (velocityX > panel.minVelocity) {
                if (panel.offset > -threshold)
                    panel.contentView.animateTo(true, velocityX);
            } else if (velocityX < -panel.minVelocity && panel.offset < threshold)
                panel.contentView.animateTo(true, velocityX);

            panel.swiping = false;
        }
        // false in every case, so the fling is never reported as consumed.
        return false;
    }

    final SlidingPanel panel;
}
