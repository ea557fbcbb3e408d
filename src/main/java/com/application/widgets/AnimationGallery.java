package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.application.listener.ActionListener;

/** Галерея в фильтрах анимации. */
public class AnimationGallery extends Gallery
{
    /** Галерея размечена для указанных размеров области отрисовки. */
    private boolean laidOut;
    
    /** Слушатель события "Галерея размечена для указанных размеров области отрисовки.". */
    private ActionListener layoutListener;
    
    public AnimationGallery(Context context)
    {
        super(context);
        
        // In the layout editor the fields keep their defaults, which are the same values
        // resetState() sets.
        if (isInEditMode() == false)
            resetState();
    }

    public AnimationGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        if (isInEditMode() == false)
            resetState();
    }

    public AnimationGallery(Context context, AttributeSet attrs, int defStyle)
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
    
    /** Установить слушатель события "Галерея размечена для указанных размеров области отрисовки.".
     * @param listener Слушатель, или null для сброса.
     */
    public final void setLayoutListener(ActionListener listener)
    {
        layoutListener = listener;
    }

    /**
     * Notifies the listener once, on the first layout whose bounds changed. laidOut is never
     * cleared, so a listener set after that layout is never called.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        if (changed && !laidOut)
        {
            laidOut = true;
            if (layoutListener != null)
                layoutListener.onAction();
        }
    }
}
