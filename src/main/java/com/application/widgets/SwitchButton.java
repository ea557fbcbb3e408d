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

import com.application.listener.ToggleListener;

/** Кнопка-включатель.<br>
 * 
 * Action Down включает кнопку, следующее за ним Action Up оставляет её включённой, а при повторном
 * касании Action Up выключает.
 */
public class SwitchButton extends ImageButton
{
    /** Признак нажатия. */
    private boolean pressed;
    
    /** Разрешён звук при нажатии. */
    private boolean soundEnabled;
    
    /** Запомненное на время блокировки состояние. */
    private int savedState;
    
    /** Текущее состояние. <code>0</code> - выкл., <code>1</code> - вкл., <code>2</code> - блокировка. */
    private int state;
    
    /** Изображение в состоянии ВЫКЛ. */
    private Bitmap offBitmap;
    
    /** Изображение в состоянии ВКЛ. */
    private Bitmap onBitmap;
    
    /** Изображение в отключённом состоянии. */
    private Bitmap disabledBitmap;
    
    /** Текущее отображаемое изображение. */
    private Bitmap currentBitmap;

    /** Слушатель события включения/выключения кнопки. */
    ToggleListener stateListener;
    
    /** Обработчик события включения/выключения кнопки. */
    private Handler handler;
    
    private Context context;
    
    View targetView;
    
    public SwitchButton(Context context)
    {
        super(context);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    private void init(Context context)
    {
        this.context = context;
        stateListener = null;
        handler = null;
        targetView = this;
        soundEnabled = true;
        pressed = false;
        savedState = 0;
        // The starting state follows the enabled flag at construction: 2 if disabled.
        if (isEnabled())
            state = 0;
        else
            state = 2;
    }
    
    /** Уничтожить битмапы, обнулить ссылки. */
    public final void recycleBitmaps()
    {
        stateListener = null;
        handler = null;
        targetView = this;

        // Cleared before the recycle calls, so onDraw() never draws a recycled bitmap.
        currentBitmap = null;
        if (offBitmap != null)
        {
            offBitmap.recycle();
            offBitmap = null;
        }
        if (onBitmap != null)
        {
            onBitmap.recycle();
            onBitmap = null;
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
        if (value)
        {
            // Re-enabling restores the state saved at disabling and shows the matching image.
            if (state == 2)
            {
                state = savedState;
                if (savedState == 1)
                    currentBitmap = onBitmap;
                else
                    currentBitmap = offBitmap;
            }
        }
        else
        {
            // A second disable keeps the first saved state instead of saving 2.
            if (state != 2)
            {
                currentBitmap = disabledBitmap;
                savedState = state;
                state = 2;
            }
        }
        invalidate();
    }

    /** Включить кнопку. Действие будет выполнено в том случае, если кнопка находилась в состоянии ВЫКЛ.
     * @param sound Признак проигрывания звука.
     */
    public final void switchOn(boolean sound)
    {
        // Acts only from off, so it does nothing while disabled or already on.
        if (state == 0)
        {
            if (soundEnabled && sound)
            {
                AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if (mgr != null)
                    mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            
            currentBitmap = onBitmap;
            invalidate();
            
            // The listener runs later through its handler, not inside this call.
            if (stateListener != null)
                handler.post(new SwitchOnTask(this));
            state = 1;
        }
    }

    /** Выключить кнопку. Действие будет выполнено в том случае, если кнопка находилась в состоянии ВКЛ.
     * С проигрыванием звука.
     */
    public final void switchOffWithSound()
    {
        switchOff(true);
    }
    
    /** Выключить кнопку. Действие будет выполнено в том случае, если кнопка находилась в состоянии ВКЛ.
     * @param sound Признак проигрывания звука.
     */
    public final void switchOff(boolean sound)
    {
        // Acts only from on, so it does nothing while disabled or already off.
        if (state == 1)
        {
            if (soundEnabled && sound)
            {
                AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if (mgr != null)
                    mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            
            currentBitmap = offBitmap;
            invalidate();
            if (stateListener != null)
                handler.post(new SwitchOffTask(this));
            state = 0;
        }
    }
    
    /** Puts the button back to off, with no sound and no call to its listener: the work that
     * switching off starts has already been done. A disabled button comes back off when enabled.
     */
    public final void reset()
    {
        pressed = false;
        if (state == 2)
            savedState = 0;
        else
        {
            state = 0;
            currentBitmap = offBitmap;
            invalidate();
        }
    }

    /** Загрузить кнопку с тремя битмапами - выключено, включено, и недоступно.
     * @param offId Номер ресурса выключенного состояния.
     * @param onId Номер ресурса включенного состояния.
     * @param disabledId Номер ресурса некликабельного состояния.
     */
    public final void loadBitmaps(int offId, int onId, int disabledId)
    {
        offBitmap = BitmapFactory.decodeResource(getResources(), offId);
        onBitmap = BitmapFactory.decodeResource(getResources(), onId);
        disabledBitmap = BitmapFactory.decodeResource(getResources(), disabledId);

        // No invalidate() here. The image appears on the next redraw.
        if (state == 2)
            currentBitmap = disabledBitmap;
        else if (state == 1)
            currentBitmap = onBitmap;
        else
            currentBitmap = offBitmap;
    }
    
    /** Загрузить кнопку с двумя битмапами - выключено и включено, а неактивное - такое же, как выключенное.
     * @param offId Номер ресурса выключенного состояния.
     * @param onId Номер ресурса включенного состояния.
     */
    public final void loadOnOffBitmaps(int offId, int onId)
    {
        // offId is decoded twice, so the off and disabled images are separate bitmaps and
        // recycleBitmaps() recycles each only once.
        loadBitmaps(offId, onId, offId);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // В редакторе разметки рисуется стандартно
        if (isInEditMode())
            super.onDraw(canvas);
        
        if (currentBitmap != null)
            canvas.drawBitmap(currentBitmap, getPaddingLeft(), getPaddingTop(), null);
    }
    
    /** Задать слушатель нажатия. */
    public final void setStateListener(ToggleListener listener)
    {
        stateListener = listener;
        // new Handler() binds to the calling thread's Looper, so call this on a thread that has
        // one.
        handler = new Handler();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // ACTION_DOWN on an off button turns it on and sets pressed, and the matching ACTION_UP
        // only clears pressed. The next ACTION_UP without pressed turns it off, so a second tap
        // switches off on release. While disabled, neither branch changes the state.
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (state == 0)
            {
                switchOn(true);
                pressed = true;
            }
            break;
            
        case MotionEvent.ACTION_UP:
            if (pressed == false)
                switchOff(true);
            else
                pressed = false;
            break;
        }
        // Always consumed, so the gesture's ACTION_UP also arrives here.
        return true;
    }
}
