package com.application.fotodanzPlus;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

/*
* This class implements a cancellable progress dialog
* which supports canceling the edit processing on back 
* button. 
*/
final class CancellableProgressDialog extends ProgressDialog {
	/** 
	 * The outer class scope
	 */
	final EditActivity activity;
	
	/**
	 * The constructor
	 * @param editactivity The outer class scope
	 * @param context The current context
	 * @param string The progress message to display
	 */
	public CancellableProgressDialog(EditActivity editactivity,
			Context context, String string) {
		super(context);
		activity = editactivity;
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setIndeterminate(true);
		// Because the dialog is not cancelable, Back does not simply cancel it, and the
		// onBackPressed override below handles the stop.
		setCancelable(false);
		setMessage(string);
	}

	public final boolean onTouchEvent(MotionEvent motionevent) {
		return super.onTouchEvent(motionevent);
	}

	/*
	 * Cancels the edit processing when the user presses back
	 */
    @Override
    public final void onBackPressed() 
    {
    	// Cancel the animation processing
		activity.m_bCanceled = true;
		// The flag is set first so tasks that check it stop, and then the native work is told to
		// cancel.
		com.application.common.ImageManager.cancel();
		try {
			// Gives the background work a 100 ms window to see the cancel before the activity
			// reacts.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	EditActivity.onEditCancelled(activity);
    	super.onBackPressed();
    }
}
