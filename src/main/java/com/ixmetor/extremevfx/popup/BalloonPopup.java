/*
 * Shows a balloon that takes no touches, with a text label and an arrow, placed at a screen x
 * position near an anchor view. show measures the content, sets the balloon's bottom on the
 * anchor's top edge, aligns the arrow and opens the window. updateText later changes the label and
 * moves the open window horizontally. The balloon is centred on xPosition unless its left edge
 * would reach 0 or less; then xOffset becomes the left edge. setXPosition sets both values and
 * must be called before show.
 */
package com.ixmetor.extremevfx.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmetor.extremevfx.R;

@SuppressWarnings("deprecation")
public class BalloonPopup extends BasePopup {

	private TextView timeText;
	private ImageView arrowDown, arrowUp;
	/**
	 * xOffset is the fallback left edge and changes only through setXPosition.
	 */
	private int xPosition = 0, xOffset = 0;
	private int yPosition = 0;
	private int popupWidth;
	private String text;

	/**
	 * Private and never changed in this class, so the down arrow and the placement above the
	 * anchor are always used.
	 */
	private boolean arrowAbove = false;
	private int verticalOffset = 0;

	private LayoutInflater inflater;

	public BalloonPopup(Context context) {
		super(context);
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateContent(R.layout.balloon);
	}

	/**
	 * Shows one arrow and hides the other. A centred balloon puts the arrow in the middle (width
	 * 200, arrow 20 gives margin 90); otherwise the margin is the distance from xOffset (x 60,
	 * xOffset 40 gives 20).
	 */
	private void positionArrow(int xPositionArrow) {

		final View showArrow = arrowAbove ? arrowUp : arrowDown;
		final View hideArrow = arrowAbove ? arrowDown : arrowUp;

		// Both arrows are assumed to share arrowUp's width.
		final int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		if (xPositionArrow - popupWidth / 2 > 0) {

			param.leftMargin = popupWidth / 2 - arrowWidth / 2;

		} else {

			param.leftMargin = xPositionArrow - xOffset;

		}

		// INVISIBLE keeps the hidden arrow's space in the layout, so the balloon's size does not
		// change when the arrow flips.
		hideArrow.setVisibility(View.INVISIBLE);

	}

	public void inflateContent(int layoutResource) {
		contentView = inflater.inflate(layoutResource, null);
		timeText = (TextView) contentView.findViewById(R.id.timeTxt);
		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * When the window is closed, only the fields change; timeText keeps its old text until setText
	 * runs or an update arrives while the balloon is shown.
	 */
	public void updateText(int xPosition, String text) {
		this.text = text;
		this.xPosition = xPosition;
		if (popupWindow.isShowing()) {
			timeText.setText(this.text);
			setContentView(this.contentView);
			positionArrow(this.xPosition);
			// Reuses the y from the last show; FILL_PARENT is -1, which PopupWindow.update treats
			// as leaving the size unchanged.
			popupWindow.update(leftEdge(), this.yPosition,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
    }

	public void show(View anchor) {

		// The base show checks that content exists and configures the window before it is measured
		// here.
		show();
		final int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		final Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		final int rootHeight = contentView.getMeasuredHeight();
		this.popupWidth = contentView.getMeasuredWidth();

		// Places the balloon's bottom on the anchor's top edge: an anchor top of 500 and a balloon
		// height of 80 give y 420.
		int yPosition = anchorRect.top - rootHeight;

		// With the arrow on top the balloon is placed below the anchor's top edge
		if (arrowAbove) {
			yPosition = anchorRect.top + verticalOffset;
		}

		this.yPosition = yPosition;

		positionArrow(this.xPosition);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, leftEdge(), yPosition);
	}

	/**
	 * Same centring rule as positionArrow; for example x 300 with width 200 puts the left edge at
	 * 200. Near the left of the screen the balloon falls back to xOffset.
	 */
	private int leftEdge() {
		int xCenterPopup = this.xPosition - popupWidth / 2;
		return xCenterPopup > 0 ? xCenterPopup : xOffset;
	}

	public void setText(String text) {
		this.text = text;
		timeText.setText(this.text);
		setContentView(this.contentView);
	}

	/**
	 * Both are set, so the fallback left edge is the x given here and is not changed by later
	 * updateText calls.
	 */
	public void setXPosition(int x) {
		this.xPosition = x;
		this.xOffset = x;
	}

}
