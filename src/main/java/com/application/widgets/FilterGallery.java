/*
 * A Gallery that swallows a plain tap released over the items at adapter positions 0 and 6, while
 * taps after a scroll and taps elsewhere reach the Gallery as usual. onScroll() sets the scrolling
 * flag and every ACTION_UP clears it, so each gesture is judged on its own. The first layout pass
 * that reports a change calls layoutListener, if one is set, exactly once.
 */
package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.application.listener.ActionListener;

/** Галерея в фильтрах. */
public class FilterGallery extends Gallery
{
    /** Идёт скроллирование. */
    private boolean scrolling = false;
    
    /** Сборка расположения в дизайне выполнена. */
    private boolean laidOut;
    
    /** Слушатель расположения в дизайне. */
    private ActionListener layoutListener;

    public FilterGallery(Context context)
    {
        super(context);
        
        // In the layout editor the fields keep their Java defaults, which are the same values
        // resetState() assigns.
        if (isInEditMode() == false)
            resetState();
    }

    public FilterGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        if (isInEditMode() == false)
            resetState();
    }

    public FilterGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        if (isInEditMode() == false)
            resetState();
    }
    
    private void resetState()
    {
        laidOut = false;
        layoutListener = null;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        // laidOut is never cleared after construction, so the listener fires at most once per
        // instance.
        if (changed && !laidOut)
        {
            laidOut = true;
            if (layoutListener != null)
                layoutListener.onAction();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                if (!scrolling)
                {
                    // pointToPosition() gives the adapter position under the finger, or
                    // INVALID_POSITION off any item. Returning true here keeps the up event from
                    // super, so no tap registers on those two items.
                    int i = pointToPosition((int)event.getX(), (int)event.getY());
                    if (i == 0 || i == 6)
                        return true;
                }
                
                scrolling = false;
                break;
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Any drag marks the gesture as a scroll until its ACTION_UP arrives.
        scrolling = true;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
