/*
 * Starts an autofocus on the UI thread with the activity's focus callback and marks a recording as
 * starting.
 */
package com.application.fotodanzPlus;

import android.util.Log;

final class AutoFocusRetry implements Runnable {
    final FocusTimerTask task;
    AutoFocusRetry(FocusTimerTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            this.task.activity.camera.autoFocus(this.task.activity.autoFocusCallback);
            // The flag is set only when autoFocus did not throw. If it throws, the error is logged
            // and the flag keeps its previous value.
            this.task.activity.recordStarting = true;
        }
        catch(Exception e) {
            Log.e("CaptureActivity", e.getMessage());
        }
    }
}
