/*
 * Wraps a PopupWindow together with its content view. setContentView stores the view and hands it
 * to the window. show throws IllegalStateException until a view is set, runs the onPrepare hook,
 * then makes the window wrap its content with no background, touch or focus. show only configures
 * the window; displaying it is left to subclasses through popupWindow.
 */
package com.ixmetor.extremevfx.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

	protected WindowManager windowManager;
	protected PopupWindow popupWindow;
	protected View contentView;

	protected Context context;

	public BasePopup(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Empty hook that show runs before configuring the window, for subclasses to override.
	 */
	protected void onPrepare() {

	}

	protected void show() {
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepare();

		popupWindow.setBackgroundDrawable(null);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(false);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);

		popupWindow.setContentView(contentView);
	}
	
	public void setContentView(View root) {
		this.contentView = root;
		popupWindow.setContentView(root);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
