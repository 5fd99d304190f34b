package com.ixmetor.extremevfx.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;

/**
 * Moves the progress bar it is given to the number typed into the text it watches.
 */
public class ProgressWatcher implements TextWatcher {

	/**
	 * With no bar set, text changes are ignored.
	 */
	private ProgressBar progressBar;

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Empty or non-numeric text leaves the bar unchanged. ProgressBar clamps numbers outside
		// its range.
		if (progressBar != null && text.length() > 0) {
			try {
				progressBar.setProgress(Integer.parseInt(text.toString()));
			} catch (NumberFormatException e) {
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
