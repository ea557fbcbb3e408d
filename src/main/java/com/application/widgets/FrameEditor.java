package com.application.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.application.common.PlayMode;
import com.application.listener.FrameEventListener;

/**
 * Overlay of the edit screen: trims the frame range, picks the reference frame, sets the frame
 * delay and the play mode, and reports each change to its FrameEventListener. Moving a frame bar
 * shows that frame; letting it go applies the range.
 */
public class FrameEditor extends LinearLayout implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener
{
    /** Frame delay limits in ms, the same as the player's. */
    static final int MIN_DELAY = 20, MAX_DELAY = 400;

    private FrameEventListener listener;
    private final LinearLayout panel;
    private final SeekBar startBar, endBar, refBar, delayBar;
    private final RadioGroup modeGroup;
    private final RadioButton[] modeButtons = new RadioButton[3];
    /** Set while the bars are set from code, so that no callback follows. */
    private boolean updating;

    public FrameEditor(Context context, int frameCount)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setBackgroundColor(Color.argb(176, 0, 0, 0));
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        startBar = addBar(context, "First frame");
        endBar = addBar(context, "Last frame");
        refBar = addBar(context, "Reference frame");
        delayBar = addBar(context, "Frame delay");
        delayBar.setMax(MAX_DELAY - MIN_DELAY);
        modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(HORIZONTAL);
        String[] modeNames = {"Forward", "Yo-yo", "Backward"};
        for (int i = 0; i < modeButtons.length; i++)
        {
            modeButtons[i] = new RadioButton(context);
            modeButtons[i].setId(generateViewId());
            modeButtons[i].setText(modeNames[i]);
            modeButtons[i].setTextColor(Color.WHITE);
            modeGroup.addView(modeButtons[i]);
        }
        modeGroup.setOnCheckedChangeListener(this);
        panel.addView(modeGroup);
        setFrameCount(frameCount);
        setPlayMode(PlayMode.MODE_FORWARD);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // EditActivity sets this view's top margin to its parent's top within the screen and its
        // height to its parent's, so below a top bar it reaches past the parent's bottom; the
        // panel moves up into sight.
        int hidden = bottom - ((View) getParent()).getHeight();
        if (hidden > 0)
            panel.offsetTopAndBottom(-hidden);
    }

    private SeekBar addBar(Context context, String label)
    {
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        panel.addView(text);
        SeekBar bar = new SeekBar(context);
        bar.setOnSeekBarChangeListener(this);
        panel.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return bar;
    }

    public final void setListener(FrameEventListener frameEventListener)
    {
        listener = frameEventListener;
    }

    /** Sets the number of frames; the range becomes all of them and the reference the first. */
    public final void setFrameCount(int frameCount)
    {
        updating = true;
        int last = Math.max(0, frameCount - 1);
        for (SeekBar bar : new SeekBar[] {startBar, endBar, refBar})
        {
            bar.setMax(last);
            bar.setProgress(0);
        }
        endBar.setProgress(last);
        updating = false;
    }

    public final void setFrameDelay(int delay)
    {
        updating = true;
        delayBar.setProgress(Math.max(MIN_DELAY, Math.min(MAX_DELAY, delay)) - MIN_DELAY);
        updating = false;
    }

    public final void setPlayMode(PlayMode mode)
    {
        updating = true;
        modeGroup.check(modeButtons[mode.ordinal()].getId());
        updating = false;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        if (updating || listener == null)
            return;
        if (bar == delayBar)
        {
            listener.onPositionChanged(MIN_DELAY + progress);
            return;
        }
        // The first frame stays at or before the last one.
        if (bar == startBar && progress > endBar.getProgress())
            endBar.setProgress(progress);
        else if (bar == endBar && progress < startBar.getProgress())
            startBar.setProgress(progress);
        listener.onFrameSelected(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar)
    {
        if (bar == delayBar || listener == null)
            return;
        int start = startBar.getProgress(), end = endBar.getProgress();
        // A reference frame outside the range moves to its start, as the listener does.
        if (refBar.getProgress() < start || refBar.getProgress() > end)
        {
            updating = true;
            refBar.setProgress(start);
            updating = false;
        }
        listener.onFrameRangeChanged(start, end, refBar.getProgress());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        for (int i = 0; i < modeButtons.length; i++)
        {
            if (modeButtons[i].getId() == checkedId && !updating && listener != null)
                listener.onDataReady(PlayMode.values()[i]);
        }
    }
}
