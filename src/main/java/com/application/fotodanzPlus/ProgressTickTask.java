package com.application.fotodanzPlus;

import java.util.TimerTask;

/**
 * Timer task that ends recording on the UI thread, then schedules UI hiding after 800 ms.
 */
final class ProgressTickTask extends TimerTask {
    final CaptureActivity activity;
    private ProgressTickTask(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    ProgressTickTask(CaptureActivity activity, byte marker) {
        this(activity);
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new ProgressTickRunnable(this));
        // The hide is scheduled only when a handler exists.
        if(this.activity.handler != null) {
            this.activity.handler.postDelayed(new UiHideScheduler(this), 800);
        }
    }
}
