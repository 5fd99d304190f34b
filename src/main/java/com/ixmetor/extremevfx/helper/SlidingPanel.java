package com.ixmetor.extremevfx.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A panel whose content slides sideways on a fling: one step to the fling's side, from the middle
 * to an edge or back.
 */
public class SlidingPanel extends FrameLayout {

	boolean enabled = true;
	/**
	 * True from touch down until a fling is handled.
	 */
	boolean swiping = false;
	/**
	 * The platform's minimum fling speed, in pixels per second, scaled for this screen.
	 */
	float minVelocity;
	/**
	 * How far the finger has moved sideways in the current touch.
	 */
	int offset = 0;
	final Content contentView;
	private final GestureDetector detector;
	private float downX;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		detector = new GestureDetector(context, new SwipeGestureListener(this));
		contentView = new Content(context);
		// super.addView is used because the override would put the content inside itself.
		super.addView(contentView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Children given to the panel go into its sliding content.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		contentView.addView(child, index, params);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			swiping = true;
		}
		// Measured from the ACTION_DOWN point for every event, so it is 0 on the down event
		// itself.
		offset = (int) (event.getX() - downX);
		// The detector sees each event first. Its result is ignored, so children still get every
		// event.
		detector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	static final class Content extends FrameLayout {

		Content(Context context) {
			super(context);
		}

		void animateTo(boolean animated, float velocity) {
			// For a 400 px wide panel the edge is 300, so the content can rest only at -300, 0 or
			// 300.
			float edge = getWidth() * 3 / 4f;
			// One step toward the fling's side, clamped to the edges. A fling with zero velocity
			// stays in place.
			float target = Math.max(-edge, Math.min(edge, getTranslationX() + Math.signum(velocity) * edge));
			if (animated) {
				animate().translationX(target);
			} else {
				setTranslationX(target);
			}
		}
	}
}
