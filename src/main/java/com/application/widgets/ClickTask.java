package com.application.widgets;

/** Tells the button's click listener about a click, posted from the touch event. */
final class ClickTask implements Runnable
{
    final PushButton button;

    ClickTask(PushButton pushButton)
    {
        button = pushButton;
    }

    public final void run()
    {
        // The listener is dropped by recycleBitmaps(); a click posted before that is ignored.
        if (button.clickListener != null)
            button.clickListener.onBtnClick(button.targetView);
    }
}
