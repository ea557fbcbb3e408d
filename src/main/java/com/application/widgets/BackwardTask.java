package com.application.widgets;

import java.util.TimerTask;

/** Timer tick of backward playback: the previous frame of the range, then back to its end. */
final class BackwardTask extends TimerTask
{
    final AnimationPlayer player;

    BackwardTask(AnimationPlayer player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // A tick is skipped while the previous frame has not been drawn yet.
        if (!player.redrawPending)
        {
            player.currentFrame = (player.currentFrame <= player.rangeStart) ? player.rangeEnd : player.currentFrame - 1;
            player.redrawPending = true;
            player.postInvalidate();
        }
    }
}
