package com.application.widgets;

/** Tells the button's state listener that it was switched on. */
final class SwitchOnTask implements Runnable
{
    final SwitchButton button;

    SwitchOnTask(SwitchButton switchButton)
    {
        button = switchButton;
    }

    public final void run()
    {
        if (button.stateListener != null)
            button.stateListener.onToggleOn(button.targetView);
    }
}
