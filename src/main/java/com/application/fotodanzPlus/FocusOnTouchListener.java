/*
 * Touch listener that gives a view input focus when it is pressed or released, if it does not
 * already have it.
 */
package com.application.fotodanzPlus;

import android.view.MotionEvent;
import android.view.View;

final class FocusOnTouchListener implements View.OnTouchListener {
	
	// the varables
	final AlbumActivity albumActivity;
	
	
	FocusOnTouchListener(AlbumActivity act) {
		albumActivity = act;
	}
	
	
	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
	    switch(event.getAction()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN:
                // Only ACTION_DOWN and ACTION_UP reach here; move and other actions fall to
                // default. Checking hasFocus first skips a repeated request on the release after
                // the press.
                if(! view.hasFocus()){
                	view.requestFocus();
                }
                break;
            default:
                break;
        }
	    // do not consume
        return false;
	}

}
