package com.application.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.application.listener.IndexListener;
import com.application.widgets.GestureListenerView;

/**
 * A transparent overlay over the live view that turns a pinch into a zoom index from 0 (no zoom)
 * to the camera's maximum, and shows the index as a bar along its bottom edge.
 */
public class ZoomControlView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector detector;
    private final Paint paint = new Paint();
    private final int barHeight;
    private IndexListener listener;
    private int maxZoom = 1, index;
    private float level;

    public ZoomControlView(Context context, int densityDpi) {
        super(context);
        detector = new ScaleGestureDetector(context, this);
        // 4 dp
        barHeight = Math.max(1, densityDpi * 4 / 160);
        paint.setColor(Color.YELLOW);
    }

    public void setZoomListener(IndexListener l) { listener = l; }

    public void setMaxZoom(int maxZoom) { this.maxZoom = Math.max(maxZoom, 1); }

    /** Back to no zoom, without telling the listener. */
    public void reset() {
        level = 0;
        index = 0;
        invalidate();
    }

    public void refresh() { invalidate(); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // The live view's GestureListenerView (long press) lies under this overlay: it gets the same touches.
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = parent.indexOfChild(this) - 1; i >= 0; i--) {
            View under = parent.getChildAt(i);
            if (!(under instanceof GestureListenerView)) continue;
            MotionEvent copy = MotionEvent.obtain(event);
            copy.offsetLocation(getLeft() - under.getLeft(), getTop() - under.getTop());
            under.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        // Spreading the fingers to twice their distance zooms in by about two thirds of the range.
        level = Math.max(0, Math.min(maxZoom, level + (d.getScaleFactor() - 1f) * maxZoom));
        int newIndex = Math.round(level);
        if (newIndex != index) {
            index = newIndex;
            if (listener != null) listener.onIndexSelected(index);
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector d) { return true; }

    @Override
    public void onScaleEnd(ScaleGestureDetector d) { }

    @Override
    protected void onDraw(Canvas canvas) {
        if (index > 0) canvas.drawRect(0, getHeight() - barHeight, getWidth() * index / maxZoom, getHeight(), paint);
    }
}
