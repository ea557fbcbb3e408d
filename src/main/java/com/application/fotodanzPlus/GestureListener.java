/*
 * Handles long presses on the capture screen by toggling the record time. All other gestures keep
 * the default handling.
 */
package com.application.fotodanzPlus;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    final CaptureActivity activity;
    GestureListener(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        this.activity.toggleRecordTime();
    }
}
