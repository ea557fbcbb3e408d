/*
 * Plays a decoded APNG or GIF animation inside an ImageView by drawing stored frames over a base
 * frame, scaled to fit the view, with zoom and pan on top. load() decodes every frame into an
 * ImageStorage, makes frame 0 the base and starts playback. A java.util.Timer task chosen by
 * playMode then fires every frameDelay ms while playState is 2. stop(), pause(), play(), restart()
 * and the setters move playState between its documented values; most cancel the running task
 * before changing range, mode or delay and reschedule it afterwards. computeScale() keeps fitScale
 * and the centering offsets in step with the view size, and onDraw() turns them, scaleFactor and
 * panX/panY into canvas scaling and pixel-array offsets. Most state is guarded by this object's
 * monitor, since the Timer runs its tasks on its own thread.
 */
package com.application.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.application.common.APNGDecoder;
import com.application.common.FrameBuffer;
import com.application.common.GIFDecoder;
import com.application.common.GenericDecoder;
import com.application.common.ImageStorage;
import com.application.common.PlayMode;
import com.application.listener.EditableMarker;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/** Плеер анимированных изображений. Использует декодер формата GIF, либо формата APNG. */
public class AnimationPlayer extends ImageView
{
    /** Режим воспроизведения. */
    PlayMode playMode = PlayMode.MODE_FORWARD;

    /** Идёт загрузка. */
    private AtomicBoolean loading;
    
    /** Базовый кадр. */
    private FrameBuffer baseFrame;
    
    /** Буфер для отрисовки текущего кадра поверх базового. */
    private FrameBuffer cachedFrame;
    
    /** Состояние проигрывателя: -1 - ошибка, 1 - загружено, 2 - загрузка или воспроизведение,
     * 5 - пауза, 6 - прервано, 7 - ресурсы освобождены.
     */
    int playState;
    
    /** Деление масштабирования для вмещения в область отрисовки. */
    private float fitScale;
    
    /** Смещение по горизонтали, в масштабе. */
    private float offsetX;
    
    /** Смещение по вертикали, в масштабе. */
    private float offsetY;
    
    /** Размер области отрисовки по X. */
    private float viewWidth;
    
    /** Размер области отрисовки по Y. */
    private float viewHeight;
    
    /**
     * Number of frames reported by the decoder in load(); 0 until a load gets that far and again
     * after reset(), and setRange() clamps rangeEnd to frameCount - 1.
     */
    private int frameCount;
    /**
     * guid and build are read from the decoder during load(); getGuid() returns guid.
     */
    private String guid;
    private String build;
    /**
     * Period of the playback Timer, in ms; load() and setFrameDelay() replace a 0 with this same
     * 66.
     */
    private int frameDelay = 66;
    private int frameTicks;
    /**
     * Cleared by onDraw() once a frame is drawn and by scheduleTask(); restart() sets it before
     * rescheduling.
     */
    boolean redrawPending;
    private Paint paint = null;
    private boolean paused = false;
    /**
     * Inclusive playback range, plus the frame onDraw() shows; onDraw() draws nothing while
     * currentFrame lies outside rangeStart..rangeEnd.
     */
    int rangeStart;
    int rangeEnd;
    int currentFrame;
    private boolean active;
    private ImageStorage storage = null;
    /**
     * Zoom applied on top of fitScale: 1 shows the whole base, 2 shows half its width and half its
     * height.
     */
    private float scaleFactor = 1.0f;
    private Timer timer;
    /**
     * Pan as a column and row offset into the base pixel array, in base-image pixels; setPan()
     * keeps both at 0 or above.
     */
    private int panX = 0, panY = 0;
    private ForwardTask forwardTask;
    private BackwardTask backwardTask;
    private YoyoTask yoyoTask;
    private EditableMarker frameListener;
    /**
     * 1 after an APNG load, 0 after a GIF load, as getDecoderType() reports.
     */
    private int decoderType = 0;
    private Handler uiHandler;
    private boolean keepStorage;
    boolean stopped = false;

    public AnimationPlayer(Context context)
    {
        super(context);
        
        initialize();
    }

    public AnimationPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initialize();
    }

    public AnimationPlayer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        initialize();
    }
    
    private void initialize()
    {
        // Runs only outside the layout editor, so in edit mode loading stays null and the player
        // is never reset.
        if (isInEditMode() == false)
            synchronized (this)
            {
                loading = new AtomicBoolean();
                loading.set(false);
                active = false;
                frameListener = null;
                uiHandler = null;
                scaleFactor = 1.0f;
                
                // reset() leaves playState at 6 (stopped) with an empty range, which is a state
                // that restart() and play() accept.
                reset();
            }
    }
    
    /** Задать базовое изображение для рисования анимации.
     * @param bmp Базовое изображение. Масштабируется под область отрисовки.
     */
    public final void setBaseBitmap(Bitmap bmp)
    {
        // A null bitmap is only logged, and the current base stays.
        if (bmp != null)
        {
            synchronized (this)
            {
                baseFrame = null;
                baseFrame = new FrameBuffer();
                baseFrame.frameX = 0;
                baseFrame.frameY = 0;
                baseFrame.width = bmp.getWidth();
                baseFrame.height = bmp.getHeight();
                // The bitmap is copied into a fresh ARGB int array of width * height pixels,
                // row-major with stride width; onDraw() indexes this layout with panY * width +
                // panX.
                baseFrame.pixels = new int[baseFrame.width * baseFrame.height];
                bmp.getPixels(baseFrame.pixels, 0, baseFrame.width, 0, 0, baseFrame.width, baseFrame.height);
                
                // A new base resets zoom and pan and recomputes the fit, because the old offsets
                // were measured against the previous image size.
                panY = panX = 0;
                scaleFactor = 1.0f;
                computeScale();
                invalidate();
            }
        }
        else
            Log.e("AnimationPlayer", "setBackground bitmap parameter is null !");
    }
    
    /** Очистить базовое изображение. */
    public final void clearBaseBitmap()
    {
        synchronized (this)
        {
            baseFrame = null;
        }
    }
    
    public final void setPlayMode(PlayMode mode)
    {
        synchronized (this)
        {
            // stop() ends the running task so that the next task is created for the new mode.
            // restart() reschedules only when playState is 1, 5 or 6, so after a failed load (-1)
            // or destroy() (7) nothing starts.
            stop();
            playMode = mode;
            switch (playMode)
            {
                case MODE_BACKWARD:
                    currentFrame = rangeEnd;
                    break;
                case MODE_FORWARD:
                case MODE_YOYO:
                    currentFrame = rangeStart;
                    break;
            }
            restart();
        }
    }
    
    /** Установить диапазон воспроизведения.
     * @param start Номер начального кадра диапазона.
     * @param end Номер конечного кадра диапазона.
     */
    public final void setRange(int start, int end)
    {
        synchronized (this)
        {
            stop();
            // Example with frameCount 10: setRange(-3, 15) gives rangeStart 0 and rangeEnd 9. With
            // no frames loaded rangeEnd becomes -1, so onDraw() draws nothing.
            rangeStart = Math.max(0, start);
            rangeEnd = Math.min(frameCount - 1, end);
            switch (playMode)
            {
                case MODE_BACKWARD:
                    currentFrame = rangeEnd;
                    break;
                case MODE_FORWARD:
                case MODE_YOYO:
                    currentFrame = rangeStart;
                    break;
            }
            
            restart();
        }
    }
    
    public final void setZoom(float cx, float cy, float factor)
    {
        synchronized (this)
        {
            scaleFactor = factor;
            // Keeps the view point (cx, cy) over the same base pixel, leaving offsetX aside. With
            // factor 2, cx 540 and fitScale 2.7, panX = 0.5 * 540 / 2.7 = 100, and base column 200
            // (540 / 2.7) is then drawn at (200 - 100) * 2.7 * 2 = 540. A factor of 1 gives a pan
            // of 0.
            panX = (int)((1.0f - (1.0f / scaleFactor)) * cx / fitScale + 0.5f);
            panY = (int)((1.0f - (1.0f / scaleFactor)) * cy / fitScale + 0.5f);

            invalidate();
        }
    }
    
    public final void setPan(int px, int py)
    {
        synchronized (this)
        {
            // Negative values are clamped to 0; there is no upper bound here.
            panX = Math.max(0, px);
            panY = Math.max(0, py);
            invalidate();
        }
    }
    
    /** Перейти на указанный кадр.
     * @param frameNum Номер кадра.
     */
    public final void seekToFrame(int frameNum)
    {
        synchronized (this)
        {
            // stop() leaves currentFrame at rangeStart, so a frameNum outside the range shows the
            // start of the range.
            stop();
            if (frameNum >= rangeStart && frameNum <= rangeEnd )
                currentFrame = frameNum;

            // baseFrame.pixels is the target of storage.getBuffer(), the same call load() uses to
            // fill the base from frame 0. From here on the base array holds the chosen frame, and
            // later draws use it as the base.
            if (storage != null && baseFrame != null)
                storage.getBuffer(currentFrame, baseFrame.pixels);
            invalidate();
        }
    }
    
    /** Получить базовое изображение плеера.
     * @return Базовое изображение, либо null, если его нет.
     */
    public final Bitmap getBaseBitmap()
    {
        if (baseFrame == null)
            return null;
        else
            synchronized (this)
            {
                // A new ARGB_8888 bitmap is built from the pixel array on each call, so the caller
                // gets its own bitmap.
                return Bitmap.createBitmap(baseFrame.pixels, 0, baseFrame.width, baseFrame.width, baseFrame.height, Bitmap.Config.ARGB_8888);
            }
    }
    
    /** Получить текущую ширину анимации. */
    public final int getFrameWidth()
    {
        // cachedFrame is created only at the end of a complete load(), so this returns 0 before
        // that and after reset().
        return (cachedFrame != null)? cachedFrame.width: 0;
    }
    
    /** Получить текущую высоту анимации. */
    public final int getFrameHeight()
    {
        return (cachedFrame != null)? cachedFrame.height: 0;
    }
    
    /** Загрузить анимацию. */
    public final synchronized boolean load(String path)
    {
        boolean result = false;
        
        // loading is raised for the whole decode and lowered on the memory and frame-size failures
        // and at the end.
        loading.set(true);
        // The playback of the animation loaded before ends here, before restart() below schedules
        // the new one.
        cancelTasks();
        playState = 2;
        
        if (storage != null)
            storage.clear();
        else
            storage = new ImageStorage();
        
        // APNG is tried first and GIF second, and decoderType records which one opened the file.
        // If neither opens, all frame state is dropped, playState becomes -1 and false is
        // returned.
        GenericDecoder decoder = new APNGDecoder();
        decoder.init();
        if (!decoder.open(path))
        {
            decoder.destroy();
            decoder = new GIFDecoder();
            decoder.init();
            if (!decoder.open(path))
            {
                decoder.destroy();
                frameCount = 0;
                baseFrame = null;
                cachedFrame = null;
                storage = null;
                
                playState = -1;
                return result;
            }
            else
                decoderType = 0;
        }
        else
            decoderType = 1;
        frameCount = decoder.getFramesCount();
        guid = decoder.getGUID();
        build = decoder.getBuild();
        
        // Room for frameCount frames is reserved before any frame is decoded; if alloc() fails,
        // false is returned at once.
        boolean success = storage.alloc(frameCount);
        if (!success)
        {
            Log.e("AnimationPlayer", "Not enough memory for allocate the image storage");
            decoder.destroy();
            loading.set(false);
            return result;
        }

        // Базой для анимации будет первый кадр
        int[] properties = new int[4];
        // Frame 0's rectangle becomes the base frame's geometry. The array holds x, y, width,
        // height in that order, as the rest of this class reads it.
        decoder.getFrameProps(0, properties);
        int frameX = properties[0];
        int frameY = properties[1];
        int width = properties[2];
        int height = properties[3];
        baseFrame = new FrameBuffer();
        if (baseFrame != null)
        {
            baseFrame.frameX = frameX;
            baseFrame.frameY = frameY;
            baseFrame.width = width;
            baseFrame.height = height;
            baseFrame.pixels = new int[width * height];
        }
        
        // A zero-sized first frame is handled like an unreadable file: state is dropped, playState
        // becomes -1 and false is returned.
        if (baseFrame == null || baseFrame.width == 0 || baseFrame.height == 0)
        {
            decoder.destroy();
            frameCount = 0;
            baseFrame = null;
            cachedFrame = null;
            storage = null;
            playState = -1;
            loading.set(false);
            return result;
        }
        
        // Задержка смены кадров, мс
        frameDelay = decoder.getDelayTime();
        // Example: a reported delay of 0 becomes 66 ms, 10 becomes 20 and 100 stays 100. Unlike
        // setFrameDelay(), there is no 400 ms cap here.
        frameDelay = (frameDelay == 0)? 66: (frameDelay < 20)? 20: frameDelay;
        
        rangeStart = 0;
        currentFrame = 0;
        rangeEnd = frameCount - 1;
        
        // computeScale() needs the baseFrame set above; if the view is not measured yet,
        // onSizeChanged() recomputes the fit later.
        computeScale();
        
        // Each frame is decoded into shared memory and then recorded by addShared() with its own
        // rectangle, in frame order 0 to frameCount - 1.
        decoder.initSharedMemory(storage.createSharedMemory());
        try
        {
            // Первый кадр
            decoder.fillFrameShared(0);
            storage.addShared(properties[0], properties[1], properties[2], properties[3]);
            storage.getBuffer(0, baseFrame.pixels);
            
            // Frame 0 is already in the base, so the view can show it while the later frames
            // decode.
            postInvalidate();

            // Последующие
            for (int i = 1; i < frameCount; i++)
            {
                // stop() on another thread sets playState to 6; the throw ends the decode and
                // jumps to the catch below.
                if (playState == 6)
                    throw new Exception();
                
                decoder.getFrameProps(i, properties);
                decoder.fillFrameShared(i);
                storage.addShared(properties[0], properties[1], properties[2], properties[3]);
            }
            decoder.destroy();
            playState = 1;
            
            panY = panX = 0;
            scaleFactor = 1.0f;
            
            // cachedFrame is sized like the base, and onDraw() reuses it for every overlay frame.
            cachedFrame = null;
            cachedFrame = new FrameBuffer();
            cachedFrame.width = baseFrame.width;
            cachedFrame.height = baseFrame.height;
            cachedFrame.pixels = new int[cachedFrame.width * cachedFrame.height];
        }
        catch(Exception ex)
        {
            Log.e("AnimationPlayer", String.valueOf(ex.getMessage()));
            decoder.destroy();
        }
        
        // Reached both after a full decode and after an abort. restart() then starts playback from
        // rangeStart, and true is returned in both cases.
        storage.destroySharedMemory();
        
        restart();
        
        loading.set(false);
        result = true;
        return result;
    }
    
    /** Начать проигрывание анимации заново. При этом, при необходимости, ранее приостановленная анимация
     * запускается.
     */
    public final void restart()
    {
        synchronized (this)
        {
            // Only a loaded (1), paused (5) or stopped (6) player is restarted; while playing (2),
            // after an error (-1) or after destroy() (7) this does nothing.
            switch (playState)
            {
            case 1:
            case 5:
            case 6:
                postInvalidate();
                
                redrawPending = true;
                // Unlike play(), this always begins playback again at rangeStart.
                currentFrame = rangeStart;
                scheduleTask();
                playState = 2;
                break;
            }
        }
    }

    /** Приостанавливает воспроизведение анимации. */
    public final void pause()
    {
        // Only a playing player pauses; currentFrame is kept, so play() continues from it.
        switch (playState)
        {
        case 2:
            cancelTasks();
            playState = 5;
            break;
        }
    }

    /** Продолжает (запускает) воспроизведение анимации. */
    public final void play()
    {
        synchronized (this)
        {
        switch (playState)
        {
        // From stopped or paused the task is rescheduled at the current frame, which stop() has
        // set back to rangeStart but pause() has left alone.
        case 6:
        case 5:
            scheduleTask();
            playState = 2;
            break;
        }
        }
    }
    
    /** Останавливает проигрывание анимации. */
    public final void stop()
    {
        switch (playState)
        {
        // Playing, paused and stopped all end in state 6 with currentFrame at rangeStart; the
        // loaded (1), error and destroyed states are left as they are.
        case 2:
        case 5:
        case 6:
            // Set before cancelTasks() waits for the lock, so a load() on another thread sees it
            // and ends its decode. Set again below, as that load() restarts playback at its end.
            playState = 6;
            cancelTasks();
            currentFrame = rangeStart;
            playState = 6;
            break;
        }
    }
    
    /** Сбрасывает проигрывание анимации.
     */
    public final void reset()
    {
        // Returns every playback value to its initial state and cancels the timer and all three
        // tasks, but keeps baseFrame and storage; destroy() drops those after calling this.
        cachedFrame = null;
        rangeStart = rangeEnd = currentFrame = 0;
        currentFrame = 0;
        keepStorage = false;
        playMode = PlayMode.MODE_FORWARD;
        playState = 6;
        
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (forwardTask != null)
        {
            forwardTask.cancel();
            forwardTask = null;
        }
        if (yoyoTask != null)
        {
            yoyoTask.cancel();
            yoyoTask = null;
        }
        if (backwardTask != null)
        {
            backwardTask.cancel();
            backwardTask = null;
        }
        frameTicks = 0;
        redrawPending = false;
        paint = null;
        frameCount = 0;
        scaleFactor = 1.0f;
        panX = panY = 0;
        
        postInvalidate();
    }
    
    /** Сбросить масштаб просмотра изображения. */
    public final void resetZoom()
    {
        // Only when a base exists; the fit computed by computeScale() is unchanged.
        if (baseFrame != null)
        {
            synchronized (this)
            {
                scaleFactor = 1.0f;
                panX = panY = 0;
                postInvalidate();
            }
        }
    }
    
    /** Очищает все внутренние ресурсы. */
    public final void recycle()
    {
        destroy();
    }
    
    /** Освобождает все внутренние ресурсы в массивах пикселей. */
    public final void destroy()
    {
        synchronized (this)
        {
            // stop() and then reset() end playback. After that the storage is dropped (delete() is
            // called when keepStorage is false), the listeners are released and playState becomes
            // 7, after which restart() and play() have no effect.
            stop();
            reset();
            baseFrame = null;
            if (storage != null)
            {
                if (!keepStorage)
                    storage.delete();
                storage = null;
            }
            frameListener = null;
            uiHandler = null;
            playState = 7;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        try
        {
        if (isInEditMode() == false && baseFrame != null && (currentFrame >= rangeStart) && (currentFrame <= rangeEnd))
        {
            // Drawing happens only outside the editor, with a base present and currentFrame in
            // range. The canvas is scaled by fitScale * scaleFactor, so the coordinates below are
            // in base-image pixels, and positions are divided by scaleFactor so they land at their
            // fitted view pixels.
            canvas.scale(fitScale * scaleFactor, fitScale * scaleFactor);

            int[] properties = new int[4];
            int frameX, frameY, width, height;
            FrameBuffer buf;
            // Frame 0 is the base itself, and a stopped player shows the base alone at rangeStart
            // (a still set by setBaseBitmap(), for one). Any other frame is drawn over the base.
            if (currentFrame != 0 && (currentFrame != rangeStart || playState != 6))
            {
                // База
                int w = baseFrame.width;
                int h = baseFrame.height;
                // Start index of the visible part: row panY, column panX in a row-major array of
                // stride w.
                int x = panY * w + panX;
                // The source rectangle shrinks as the zoom grows. With width 400 and scaleFactor
                // 2, 200 columns starting at panX are drawn, and the doubled canvas scale
                // stretches them back to the full fitted width. The floor of 2 keeps a very large
                // zoom from giving an empty rectangle.
                int sw = Math.max(2, (int)(w / scaleFactor + 0.5f));
                int sh = Math.max(2, (int)(h / scaleFactor + 0.5f));
                // offsetX / scaleFactor ends up at offsetX * fitScale view pixels after the canvas
                // scale, so the centering margin does not grow with zoom.
                canvas.drawBitmap(baseFrame.pixels, x, w, offsetX / scaleFactor, offsetY / scaleFactor, sw, sh, true, paint);
                
                // Кадр поверх базы
                storage.getProperties(currentFrame, properties);
                frameX = properties[0];
                frameY = properties[1];
                width = properties[2];
                height = properties[3];
                // For a zero-sized stored frame only the base is drawn this time, and
                // redrawPending stays set.
                if (width == 0 || height == 0)
                    return;
                // The overlay's pixels are copied into cachedFrame, whose stride here is the
                // frame's own width, not the base width.
                storage.getBuffer(currentFrame, cachedFrame.pixels);
                buf = cachedFrame;
            }
            else
            {
                // The base is drawn alone at its own frame offset.
                buf = baseFrame;
                frameX = buf.frameX;
                frameY = buf.frameY;
                width = buf.width;
                height = buf.height;
            }
            
            // The overlay goes at its frame offset inside the centered base area; the same panX
            // and panY index its own array.
            float sx = offsetX + frameX;
            float sy = offsetY + frameY;
            int x = panX + (panY * width);
            int sw = Math.max(2, (int)(width / scaleFactor + 0.5f));
            int sh = Math.max(2, (int)(height / scaleFactor + 0.5f));
            canvas.drawBitmap(buf.pixels, x, width, sx / scaleFactor, sy / scaleFactor, sw, sh, true, paint);
        
            redrawPending = false;
        }
        }
        catch (Exception ex)
        {
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale follows the view's size, also when load() ran before the first measure.
        synchronized (this)
        {
            // computeScale() dereferences baseFrame, hence this check.
            if (baseFrame != null)
                computeScale();
        }
    }
    
    /**
     * Fits the base inside the measured view, keeping its aspect ratio and centering it. Comparing
     * viewWidth * baseHeight with viewHeight * baseWidth compares the two aspect ratios without a
     * division. Example, view 1000x500 and base 400x300: 300000 >= 200000, so width = 200000 / 300
     * = 666, left = (1000 - 666) / 2 = 167, fitScale = 1.665 and offsetX is about 100.3 base
     * pixels.
     */
    private void computeScale()
    {
        synchronized (this)
        {
            if (baseFrame.height != 0 && baseFrame.width != 0)
            {
                // onDraw()'s canvas starts at the view's own top left, not at its place in the
                // parent.
                int left = 0, top = 0;
                
                int width = getMeasuredWidth();
                // Before the first measure the width is 0 and the previous fit is kept;
                // onSizeChanged() recomputes it once the size is known.
                if (width != 0)
                {
                    int delta1 = getMeasuredWidth() * baseFrame.height;
                    int delta2 = getMeasuredHeight() * baseFrame.width;
                    
                    if (delta1 >= delta2)
                    {
                        width = delta2 / baseFrame.height;
                        left = left + ((getMeasuredWidth() - width) / 2);
                    }
                    else if (delta1 < delta2)
                    {
                        // Example, view 1080x1920 and base 400x300: 324000 < 768000, so the image
                        // fills the width. Then height = 324000 / 400 = 810, top = (1920 - 810) /
                        // 2 = 555, fitScale = 2.7 and offsetY is about 205.6.
                        int height = delta1 / baseFrame.width;
                        top = top + ((getMeasuredHeight() - height) / 2);
                    }
                    
                    // Offsets and view size are stored in base pixels, divided by fitScale,
                    // because onDraw() draws on a canvas already scaled by it.
                    fitScale = (float)width / (float)baseFrame.width;
                    offsetX = left / fitScale;
                    offsetY = top / fitScale;
                    viewWidth = getMeasuredWidth() / fitScale;
                    viewHeight = getMeasuredHeight() / fitScale;
                }
            }
            else
            {
                // A zero-sized base is drawn unscaled at the view origin.
                fitScale = 1.0f;
                offsetX = 0.0f;
                offsetY = 0.0f;
            }
        }
    }
    
    private void cancelTasks()
    {
        // Cancels the Timer and whichever tasks are set, and nulls the tasks so that
        // scheduleTask() creates new ones. A cancelled java.util.Timer accepts no new tasks, which
        // is why scheduleTask() builds a new Timer every time.
        synchronized (this)
        {
        if (forwardTask != null)
        {
            timer.cancel(); timer.cancel();
            forwardTask.cancel(); forwardTask.cancel();
            forwardTask = null;
        }
        if (yoyoTask != null)
        {
            timer.cancel(); timer.cancel();
            yoyoTask.cancel(); yoyoTask.cancel();
            yoyoTask = null;
        }
        if (backwardTask != null)
        {
            timer.cancel(); timer.cancel();
            backwardTask.cancel(); backwardTask.cancel();
            backwardTask = null;
        }
        }
    }
    
    private void scheduleTask()
    {
        synchronized (this)
        {
        // One Timer and one task for the current playMode. The task runs at once, then every
        // frameDelay ms measured from the previous run (fixed-delay scheduling).
        redrawPending = false;
        try
        {
            switch (playMode)
            {
                case MODE_FORWARD:
                    forwardTask = new ForwardTask(this);
                    timer = new Timer();
                    timer.schedule(forwardTask, 0, frameDelay);
                    break;
                    
                case MODE_YOYO:
                    yoyoTask = new YoyoTask(this);
                    timer = new Timer();
                    timer.schedule(yoyoTask, 0, frameDelay);
                    break;
                    
                case MODE_BACKWARD:
                    backwardTask = new BackwardTask(this);
                    timer = new Timer();
                    timer.schedule(backwardTask, 0, frameDelay);
                    break;
            }
        }
        catch (Exception ex)
        {
        }
        }
    }
    
    /** Получить количество кадров анимации.
     * @return Количество кадров анимации.
     */
    public final int getFramesCount()
    {
        return frameCount;
    }
    
    /** Задать задержку смены кадров, в мс.
     * @param value Желаемая задержка, в мс. Ноль задаёт 66 мс, значения меньше 20 заменяются на 20,
     * больше 400 - на 400.
     */
    public final void setFrameDelay(int value)
    {
        synchronized (this)
        {
            stop();
            // Example: 0 gives 66, 5 gives 20, 1000 gives 400 and 150 stays 150. stop() and
            // restart() make the new period take effect and restart playback from rangeStart.
            if (value == 0)
                frameDelay = 66;
            else if (value < 20)
                frameDelay = 20;
            else if (value > 400)
                frameDelay = 400;
            else
                frameDelay = value;
            restart();
        }
    }
    
    /** Возвращает текущую задержку смены кадров, в мс.
     * @return Текущая задержка, в мс.
     */
    public final int getFrameDelay()
    {
        return frameDelay;
    }
    
    /** Получить хранилище изображений. */
    public final ImageStorage getStorage()
    {
        // Returns the live storage, not a copy. It is null before load(), after an unreadable file
        // and after destroy().
        return storage;
    }
    
    /** Получить GUID анимации. */
    public final String getGuid()
    {
        return guid;
    }
    
    /** Задать слушатель кадров. */
    public final void setFrameListener(EditableMarker listener)
    {
        frameListener = listener; 
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, normally the UI thread.
        uiHandler = new Handler();
    }
    
    /** Получить тип декодера, которым выполнена загрузка текущего изображения (1 - APNG, 0 - GIF). */
    public final int getDecoderType()
    {
        return decoderType;
    }
}
