/*
 * Starts the media recorder on the UI thread, halts the preview, stamps the start time, shows and
 * starts the chronometer, and schedules the stop task.
 */
package com.application.fotodanzPlus;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

final class RecordingStarter implements Runnable {
    final RecordingWatchTask watchTask;
    RecordingStarter(RecordingWatchTask watchTask) {
        super();
        this.watchTask = watchTask;
    }

    @Override
    public final void run() {
        try {
            this.watchTask.activity.mediaRecorder.start();
            // The recording flag is set only after start() returned, so a failed start leaves it
            // unchanged.
            this.watchTask.activity.recording = true;
            this.watchTask.activity.haltPreview();
            // The timestamp is taken after start(), so later length measurements count from the
            // real start.
            this.watchTask.activity.timestamp = SystemClock.elapsedRealtime();
            // The planned length is copied from recordLimit. The end handlers then overwrite
            // recordLimit with the measured length.
            this.watchTask.activity.recordDuration = this.watchTask.activity.recordLimit;
            this.watchTask.activity.recordChronometer.setVisibility(View.VISIBLE);
            // The base is set to now, and RecordTimerTickListener compares the elapsed time
            // against it.
            this.watchTask.activity.recordChronometer.setBase(SystemClock.elapsedRealtime());
            this.watchTask.activity.recordChronometer.start();
            // Ends the take a second after its length should the recorder not report its limit;
            // when it does, RecordingFinisher cancels this timer first.
            this.watchTask.activity.recordTimer.schedule(this.watchTask.activity.stopTask, this.watchTask.activity.recordDuration + 1000);
        }
        catch(IllegalStateException e) {
            // This catch covers a failed start() and also schedule() on a cancelled Timer or on a
            // task that was already scheduled. Both throw IllegalStateException.
            Log.e("CaptureActivity", e.getMessage());
        }
    }
}
