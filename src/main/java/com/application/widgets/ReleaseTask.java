package com.application.widgets;

/** Posted when the button is released. Its press listener (a PreviewMarker) declares no callback. */
final class ReleaseTask implements Runnable
{
    final PushButton button;

    ReleaseTask(PushButton pushButton)
    {
        button = pushButton;
    }

    public final void run()
    {
    }
}
