/*
 * On each chronometer tick, stops the record chronometer once the time since its base reaches the
 * activity's recordDuration.
 */
package com.application.fotodanzPlus;

import android.os.SystemClock;
import android.widget.Chronometer;

final class RecordTimerTickListener implements Chronometer.OnChronometerTickListener {
    final CaptureActivity activity;
    RecordTimerTickListener(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onChronometerTick(Chronometer chronometer) {
        // Both sides are in milliseconds. With recordDuration 3000, the chronometer stops on the
        // first tick at or after 3 s.
        if(SystemClock.elapsedRealtime() - this.activity.recordChronometer.getBase() >= this.activity.recordDuration) {
            this.activity.recordChronometer.stop();
        }
    }
}
