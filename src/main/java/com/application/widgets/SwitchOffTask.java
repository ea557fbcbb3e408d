package com.application.widgets;

/** Tells the button's state listener that it was switched off. */
final class SwitchOffTask implements Runnable
{
    final SwitchButton button;

    SwitchOffTask(SwitchButton switchButton)
    {
        button = switchButton;
    }

    public final void run()
    {
        if (button.stateListener != null)
            button.stateListener.onToggleOff(button.targetView);
    }
}
