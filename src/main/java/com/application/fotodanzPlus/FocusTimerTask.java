/*
 * A timer task that registers the sensor, turns the torch on and then posts the autofocus retry to
 * the UI thread.
 */
package com.application.fotodanzPlus;

import java.util.TimerTask;

final class FocusTimerTask extends TimerTask {
    final CaptureActivity activity;
    FocusTimerTask(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.registerSensor();
        this.activity.setTorch(true);
        // The autofocus call is posted to the UI thread rather than made here on the timer thread.
        this.activity.runOnUiThread(new AutoFocusRetry(this));
    }
}
