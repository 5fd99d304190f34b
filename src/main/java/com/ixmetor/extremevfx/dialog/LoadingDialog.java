/*
 * Modal please-wait dialog that uses the please_wait_dialog layout in one of two themed styles.
 * show picks the titled or untitled style, sets the title, cancel behaviour and cancel listener,
 * then displays the dialog and returns it so the caller can dismiss it.
 */
package com.ixmetor.extremevfx.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixmetor.extremevfx.R;

public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
		super(context, R.style.PleaseWaitDialogTheme);
	}

	/**
	 * withTitle only picks the themed style with a title; its value is not read.
	 */
	public LoadingDialog(Context context, boolean withTitle) {
		super(context, R.style.PleaseWaitDialogThemeWithTitle);
	}
	
	public static LoadingDialog show(Context context, int title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener, boolean withTitle) {
		
		LoadingDialog dialog = null;
		
		if (withTitle) {
			dialog = new LoadingDialog(context, true);
		} else {
			dialog = new LoadingDialog(context);
		}
	    
	    // A title id of zero or less gives an empty title instead of a resource lookup.
	    if (title <= 0) {
	    	dialog.setTitle("");
	    } else {
	    	dialog.setTitle(title);
	    }
	    
	    dialog.setCancelable(cancelable);
	    
	    dialog.setOnCancelListener(cancelListener);
	    
	    dialog.setContentView(R.layout.please_wait_dialog);
	    
	    dialog.show();
	    
	    return dialog;

		
	}
	
}
