package com.application.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

/** Passes the gestures of a GestureListenerView on to its listener, unless the view is blocked. */
final class GestureHandler extends GestureDetector.SimpleOnGestureListener
{
    final GestureListenerView view;

    GestureHandler(GestureListenerView gestureListenerView)
    {
        view = gestureListenerView;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        // Without true here the detector gets no more events of the gesture.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event)
    {
        final GestureDetector.SimpleOnGestureListener listener = view.gestureListener;
        if (listener == null || view.handler == null || view.blocked == null || view.blocked.get())
            return;
        final MotionEvent copy = MotionEvent.obtain(event);
        view.handler.post(() ->
        {
            listener.onLongPress(copy);
            copy.recycle();
        });
    }
}
