package com.application.widgets;

import java.util.TimerTask;

/** Timer tick of forward playback: the next frame of the range, then back to its start. */
final class ForwardTask extends TimerTask
{
    final AnimationPlayer player;

    ForwardTask(AnimationPlayer player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        // A tick is skipped while the previous frame has not been drawn yet.
        if (!player.redrawPending)
        {
            player.currentFrame = (player.currentFrame >= player.rangeEnd) ? player.rangeStart : player.currentFrame + 1;
            player.redrawPending = true;
            player.postInvalidate();
        }
    }
}
