package com.application.widgets;

import java.util.TimerTask;

/** Timer tick of yo-yo playback: forward to the end of the range, then backward to its start. */
final class YoyoTask extends TimerTask
{
    final AnimationPlayer player;
    private boolean backward = false;

    YoyoTask(AnimationPlayer player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // A tick is skipped while the previous frame has not been drawn yet.
        if (!player.redrawPending && player.rangeEnd > player.rangeStart)
        {
            if (player.currentFrame >= player.rangeEnd)
            {
                backward = true;
            }
            else if (player.currentFrame <= player.rangeStart)
            {
                backward = false;
            }
            player.currentFrame += backward ? -1 : 1;
            player.redrawPending = true;
            player.postInvalidate();
        }
    }
}
