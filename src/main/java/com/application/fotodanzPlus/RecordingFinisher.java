/*
 * Ends the current take: it stores its length, stops the chronometer, releases the recorder,
 * cancels the timers, resets the record button, and starts video processing when the take ran
 * longer than one second.
 */
package com.application.fotodanzPlus;

import android.os.SystemClock;

final class RecordingFinisher implements Runnable {
    final CaptureActivity activity;
    RecordingFinisher(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The length is the number of milliseconds since the timestamp set when recording started.
        this.activity.recordLimit = ((int)(SystemClock.elapsedRealtime() - this.activity.timestamp));
        this.activity.recordChronometer.stop();
        this.activity.recordChronometer.invalidate();
        this.activity.releaseRecorder();
        // Cancelling the timers here keeps the scheduled stop task from ending the same take a
        // second time.
        this.activity.cancelTimers();
        if(this.activity.recordButton != null) {
            this.activity.recordButton.reset();
        }

        // A take of 1000 ms or less ends without processing.
        if(this.activity.recordLimit > 1000) {
            new VideoProcessingTask(this.activity).execute();
        }
    }
}
