/*
 * Runs on the UI thread to end a take. It measures the take, stops the chronometer, releases the
 * recorder, cancels the timers, resets the button, and starts processing for takes longer than one
 * second.
 */
package com.application.fotodanzPlus;

import android.os.SystemClock;

final class RecordingEndRunnable implements Runnable {
    final RecordingEndTask tickTask;
    RecordingEndRunnable(RecordingEndTask tickTask) {
        super();
        this.tickTask = tickTask;
    }

    @Override
    public final void run() {
        // recordLimit becomes the actual length of the take in milliseconds, counted from the
        // timestamp set when recording started.
        this.tickTask.activity.recordLimit = ((int)(SystemClock.elapsedRealtime() - this.tickTask.activity.timestamp));
        this.tickTask.activity.recordChronometer.stop();
        this.tickTask.activity.recordChronometer.invalidate();
        this.tickTask.activity.releaseRecorder();
        this.tickTask.activity.cancelTimers();
        // The button may be null, and then the reset is skipped.
        if(this.tickTask.activity.recordButton != null) {
            this.tickTask.activity.recordButton.reset();
        }

        // Takes of 1000 ms or less are not processed. For example, a take stopped at 800 ms only
        // releases the recorder.
        if(this.tickTask.activity.recordLimit > 1000) {
            new VideoProcessingTask(this.tickTask.activity).execute();
        }
    }
}
