package com.application.fotodanzPlus;

import android.os.SystemClock;
import android.util.Log;

/**
 * Starts the recorder, then starts the chronometer from the same moment.
 */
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
            CaptureActivity.access$6100(this.watchTask.activity);
            // timestamp uses the same elapsedRealtime clock that the finishers subtract from.
            this.watchTask.activity.timestamp = SystemClock.elapsedRealtime();
            this.watchTask.activity.recordLimit = 0;
            this.watchTask.activity.recordChronometer.setVisibility(0);
            this.watchTask.activity.recordChronometer.setBase(SystemClock.elapsedRealtime());
            this.watchTask.activity.recordChronometer.start();
        }
        catch(IllegalStateException e) {
            // A recorder that is not ready throws here. The chronometer is then left unstarted.
            Log.e("CaptureActivity", e.getMessage());
        }
    }
}
