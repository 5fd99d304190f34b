package com.ixmetor.extremevfx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: a long press picks a row up, its shadow follows
 * the finger, the list scrolls while the shadow is near its top or bottom, and on release the
 * listener is told where the row moved.
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

	private static final int IDLE = 0;
	static final int DRAGGING = 4;

	/**
	 * Only IDLE and DRAGGING are ever assigned.
	 */
	int dragState = IDLE;
	int touchY;
	/**
	 * The shadow's middle y in list coordinates; the shadow is drawn from floatViewMid -
	 * floatViewHalfHeight.
	 */
	int floatViewMid;
	int floatViewHalfHeight;
	float upScrollStartY;
	float upScrollHeight;
	float downScrollStartY;
	float downScrollHeight;
	/**
	 * Pixels per millisecond at the outer edge of a scroll zone.
	 */
	float maxScrollSpeed = 0.5f;
	/**
	 * While true, layout requests are dropped, not deferred.
	 */
	boolean blockLayout = false;
	Interpolator scrollProfile = new ScrollInterpolator(this);

	private final AutoScroller scroller = new AutoScroller(this);
	private final SortState sortState = new SortState(this);
	private ShadowProvider shadowProvider;
	private OnPositionChangeListener positionListener;
	private View floatView;
	private int touchX;
	private int dragFrom;
	private int dropTo;

	public SortableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(this);
	}

	public void setShadowProvider(ShadowProvider provider) {
		shadowProvider = provider;
	}

	public void setOnPositionChangeListener(OnPositionChangeListener listener) {
		positionListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is registered on the caller's adapter, while the list holds the wrapper. A
		// null adapter throws here.
		adapter.registerDataSetObserver(new DataChangeObserver(this));
		super.setAdapter(new WrapperListAdapter(this, adapter));
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The top and bottom quarters scroll the list while a row is dragged over them
		upScrollHeight = height / 4f;
		downScrollHeight = height / 4f;
		// For an 800 px list with no padding, the up zone ends at 200 and the down zone starts at
		// 600.
		upScrollStartY = getPaddingTop() + upScrollHeight;
		downScrollStartY = height - getPaddingBottom() - downScrollHeight;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Drag positions count data rows only, excluding the header rows.
		int item = position - getHeaderViewsCount();
		// A second long press during a drag is refused.
		if (shadowProvider == null || dragState == DRAGGING) {
			return false;
		}
		floatView = shadowProvider.createShadow(item);
		if (floatView == null) {
			return false;
		}
		// The shadow is given exactly the pressed row's size.
		floatView.measure(MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(view.getHeight(), MeasureSpec.EXACTLY));
		floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
		floatViewHalfHeight = floatView.getMeasuredHeight() / 2;
		Point shadowPosition = new Point(0, view.getTop());
		// touchX and touchY still hold the press point, taken from the last touch event.
		shadowProvider.measureShadow(floatView, new Point(touchX, touchY), shadowPosition);
		floatViewMid = shadowPosition.y + floatViewHalfHeight;
		dragFrom = item;
		dropTo = item;
		// The state must be DRAGGING before adjustVisibleItems so that the pressed row is hidden.
		dragState = DRAGGING;
		sortState.reset();
		adjustVisibleItems();
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = (int) event.getX();
		touchY = (int) event.getY();
		if (dragState != DRAGGING) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The shadow's middle jumps to the finger, whatever point of the row was pressed.
			floatViewMid = touchY;
			// This fallback is used when no row is under the shadow: the first visible row in the
			// upper half, the last visible row in the lower half.
			updateDragPosition(touchY < getHeight() / 2 ? getFirstVisiblePosition() : getLastVisiblePosition(), null, true);
			if (touchY < upScrollStartY) {
				// 0 scrolls up and 1 scrolls down; between the zones scrolling stops.
				scroller.start(0);
			} else if (touchY > downScrollStartY) {
				scroller.start(1);
			} else {
				scroller.stop(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			int to = dropTo;
			endDrag();
			sortState.onDragEnd();
			// Both positions exclude headers. The listener is told nothing when the row is dropped
			// where it started.
			if (positionListener != null && from != to) {
				positionListener.onPositionChanged(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag leaves the order unchanged and tells the listener nothing.
			cancelDrag();
			break;
		}
		return true;
	}

	/**
	 * Moves the drop place to the row under the middle of the shadow; when no row is under it,
	 * the given position, where the caller last scrolled to, is taken.
	 */
	void updateDragPosition(int position, View row, boolean invalidate) {
		int under = pointToPosition(getWidth() / 2, floatViewMid);
		if (under == INVALID_POSITION) {
			under = position;
		}
		int last = getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
		// With 12 data rows, last is 11, and a row found at position 15 becomes 11. With no data
		// rows, dropTo is 0.
		dropTo = Math.max(0, Math.min(last, under - getHeaderViewsCount()));
		if (invalidate) {
			invalidate();
		}
	}

	void cancelDrag() {
		if (dragState == DRAGGING) {
			endDrag();
			sortState.onDragCancel();
		}
	}

	/**
	 * Hides the place of the dragged row while its shadow moves; every other row shows.
	 */
	void adjustItem(int position, View row, boolean invalidChildHeight) {
		// position includes header rows, so dragFrom is shifted by the header count to match it.
		boolean dragged = dragState == DRAGGING && position == dragFrom + getHeaderViewsCount();
		row.setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
	}

	private void adjustVisibleItems() {
		for (int i = 0; i < getChildCount(); i++) {
			adjustItem(getFirstVisiblePosition() + i, getChildAt(i), false);
		}
	}

	private void endDrag() {
		// Scrolling is stopped before the state goes back to IDLE.
		scroller.stop(true);
		dragState = IDLE;
		shadowProvider.releaseShadow(floatView);
		floatView = null;
		adjustVisibleItems();
		// The list ends the touch it was tracking when the long press began
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, touchX, touchY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Rows laid out again keep the dragged row's place hidden
		adjustVisibleItems();
	}

	@Override
	public void requestLayout() {
		if (!blockLayout) {
			super.requestLayout();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (floatView != null) {
			canvas.save();
			// Drawn after the children so the shadow lies on top. Its x always stays 0.
			canvas.translate(0, floatViewMid - floatViewHalfHeight);
			floatView.draw(canvas);
			canvas.restore();
		}
	}
}
