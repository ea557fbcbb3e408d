/*
 * A timer task that ends a take on the UI thread and, if a handler exists, posts a UiHideScheduler
 * 800 ms later.
 */
package com.application.fotodanzPlus;

import java.util.TimerTask;

final class RecordingEndTask extends TimerTask {
    final CaptureActivity activity;
    RecordingEndTask(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The work is posted because this runs on the timer thread and the views must be changed
        // on the UI thread.
        this.activity.runOnUiThread(new RecordingEndRunnable(this));
        if(this.activity.handler != null) {
            // Without a handler, the delayed hide is skipped.
            this.activity.handler.postDelayed(new UiHideScheduler(this), 800);
        }
    }
}
