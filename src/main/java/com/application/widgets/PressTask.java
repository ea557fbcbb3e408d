package com.application.widgets;

/** Posted when the button is pressed. Its press listener (a PreviewMarker) declares no callback. */
final class PressTask implements Runnable
{
    final PushButton button;

    PressTask(PushButton pushButton)
    {
        button = pushButton;
    }

    public final void run()
    {
    }
}
