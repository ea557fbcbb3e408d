/*
 * A plain View that sends all its touch events to a GestureDetector, whose callbacks go to a
 * GestureHandler built around this view. The listener, the Handler and the blocked flag are
 * package-visible fields next to it. setGestureListener() must run on a thread with a Looper,
 * since it creates a Handler there. After release() the detector is gone and the view accepts no
 * touches.
 */
package com.application.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/** Виджет с детектором жестов. Позволяет навесить слушатель жестов.
 * @see GestureDetector.SimpleOnGestureListener
 * @see GestureDetector
 * @see View#onTouchEvent(MotionEvent)
 */
public class GestureListenerView extends View
{
    /** Детектор жестов. */
    private GestureDetector detector;
    
    /** Слушатель жестов. */
    GestureDetector.SimpleOnGestureListener gestureListener;

    /** Признак блокировки обработки жестов. */
    AtomicBoolean blocked;

    /** Обработчик жестов. */
    Handler handler;
    
    public GestureListenerView(Context context)
    {
        super(context);
        initDetector(context);
    }
    
    public GestureListenerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initDetector(context);
    }

    public GestureListenerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initDetector(context);
    }
    
    private void initDetector(Context context)
    {
        handler = null;
        gestureListener = null;
        // All three constructors come through here, the layout editor included, so the detector
        // always exists until release().
        detector = new GestureDetector(context, new GestureHandler(this));
        blocked = new AtomicBoolean(false);
    }
    
    /** Освободить все зависимые ресурсы. */
    public final void release()
    {
        handler = null;
        detector = null;
        // block() and unblock() check for null because of this.
        blocked = null;
        gestureListener = null;
    }

    /** Задать слушатель событий для жестов. */
    public final void setGestureListener(GestureDetector.SimpleOnGestureListener listener)
    {
        gestureListener = listener;
        // Handler() binds to the calling thread's Looper, so this is meant to be called from the
        // UI thread.
        handler = new Handler();
    }
    
    /** Блокировать обработку жестов. */
    public final void block()
    {
        if (blocked != null)
            blocked.set(true);
    }

    /** Разблокировать обработку жестов. */
    public final void unblock()
    {
        if (blocked != null)
            blocked.set(false);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // After release() every event is refused. By Android's touch rules, a refused ACTION_DOWN
        // means the rest of that gesture is not delivered here.
        return (detector != null)? detector.onTouchEvent(event): false;
    }
}
