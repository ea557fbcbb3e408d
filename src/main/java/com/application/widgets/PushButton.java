package com.application.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.application.listener.ButtonClickListener;
import com.application.listener.PreviewMarker;

/** Кнопка с двумя стадиями.<br>
 * 
 * Action Down означает нажатие, а Action Up - отпускание.
 */
public class PushButton extends ImageButton
{
    /** Разрешён звук при нажатии. */
    private boolean soundEnabled;
    
    /** Изображение в нормальном состоянии. */
    private Bitmap normalBitmap;
    
    /** Изображение в нажатом состоянии. */
    private Bitmap pressedBitmap;
    
    /** Изображение в отключённом состоянии. */
    private Bitmap disabledBitmap;
    
    /** Текущее отображаемое изображение. */
    private Bitmap currentBitmap;
    
    /** Слушатель временного (!) состояния нажатия. */
    private PreviewMarker pressListener;
    
    /** Обработчик события временного нажатия. */
    private Handler pressHandler;

    /** Слушатель события короткого нажатия. */
    ButtonClickListener clickListener;
    
    /** Обработчик события окончательного нажатия. */
    private Handler clickHandler;
    
    private Context context;
    
    View targetView;
    
    public PushButton(Context context)
    {
        super(context);
        init(context);
    }

    public PushButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PushButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Shared by all constructors. targetView defaults to the button itself.
     */
    private void init(Context context)
    {
        this.context = context;
        pressListener = null;
        pressHandler = null;
        clickListener = null;
        clickHandler = null;
        targetView = this;
        soundEnabled = true;
    }
    
    /** Уничтожить битмапы, обнулить ссылки. */
    public final void recycleBitmaps()
    {
        // Listeners are dropped first so no new task is posted. Tasks already posted still run.
        pressListener = null;
        pressHandler = null;
        clickListener = null;
        clickHandler = null;
        targetView = this;
        
        // Cleared before the recycle calls, so onDraw() never draws a recycled bitmap.
        currentBitmap = null;
        if (normalBitmap != null)
        {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (pressedBitmap != null)
        {
            pressedBitmap.recycle();
            pressedBitmap = null;
        }
        if (disabledBitmap != null)
        {
            disabledBitmap.recycle();
            disabledBitmap = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled(boolean value)
    {
        super.setEnabled(value);
        // Enabling always shows the normal image, even if the pressed image was showing.
        if (value == true)
            currentBitmap = normalBitmap;
        else
            currentBitmap = disabledBitmap;
        invalidate();
    }

    /** Заново загрузить трёхстадийные битмапы.
     * @param normalId Индекс битмапа в ресурсах проекта для стадии покоя.
     * @param pressedId Индекс битмапа в ресурсах проекта для стадии нажатия.
     * @param disabledId Индекс битмапа в ресурсах проекта для стадии отключена.
     */
    public final void loadBitmaps(int normalId, int pressedId, int disabledId)
    {
        normalBitmap = BitmapFactory.decodeResource(getResources(), normalId);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedId);
        disabledBitmap = BitmapFactory.decodeResource(getResources(), disabledId);
        
        // No invalidate() here. The new image appears on the next redraw.
        if (isEnabled() == true)
            currentBitmap = normalBitmap;
        else
            currentBitmap = disabledBitmap;
    }
    
    /** Загрузить битмапы для обычного и нажатого состояний.
     */
    public final void loadNormalAndPressed(int normalId, int pressedId)
    {
        normalBitmap = BitmapFactory.decodeResource(getResources(), normalId);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedId);
        // normalId is decoded a second time rather than shared. recycleBitmaps() then recycles two
        // separate bitmaps and never one bitmap twice.
        disabledBitmap = BitmapFactory.decodeResource(getResources(), normalId);
        
        if (this.isEnabled() == true)
            currentBitmap = normalBitmap;
        else
            currentBitmap = disabledBitmap;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // В редакторе разметки рисуется стандартно
        if (isInEditMode())
            super.onDraw(canvas);
        
        // Drawn unscaled at the padding offset. In the editor it is drawn on top of the standard
        // image.
        if (currentBitmap != null)
            canvas.drawBitmap(currentBitmap, getPaddingLeft(), getPaddingTop(), null);
    }

    /** Установить слушатель события простого нажатия. */
    public final void setClickListener(ButtonClickListener listener)
    {
        clickListener = listener;
        clickHandler = new Handler();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only DOWN, UP and CANCEL are handled. Returning true keeps the rest of the gesture coming
        // to this view.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (isEnabled() == true)
            {
                if (soundEnabled == true)
                {
                    AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    if (mgr != null)
                        mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                
                currentBitmap = pressedBitmap;
                invalidate();
                
                // The listener runs later through its handler, not inside the touch event.
                if (pressListener != null)
                    pressHandler.post(new PressTask(this));
            }
            break;
            
        case MotionEvent.ACTION_UP:
            if (isEnabled() == true)
            {
                currentBitmap = normalBitmap;
                if (pressListener != null)
                    pressHandler.post(new ReleaseTask(this));
                // A click is posted on every enabled ACTION_UP, even when the finger has moved off
                // the button.
                if (clickListener != null)
                    clickHandler.post(new ClickTask(this));
                invalidate();
            }
            break;
            
        case MotionEvent.ACTION_CANCEL:
            // A parent took the gesture: the button is released without a click.
            if (isEnabled() == true)
            {
                currentBitmap = normalBitmap;
                if (pressListener != null)
                    pressHandler.post(new ReleaseTask(this));
                invalidate();
            }
            break;
        }
        return true;
    }
}
