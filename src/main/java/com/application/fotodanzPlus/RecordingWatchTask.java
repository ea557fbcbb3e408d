/*
 * A timer task that, while a media recorder exists, starts watching the capture file and posts
 * RecordingStarter to the UI thread.
 */
package com.application.fotodanzPlus;

import android.util.Log;

import com.application.common.AppPaths;

import java.util.TimerTask;

final class RecordingWatchTask extends TimerTask {
    final CaptureActivity activity;
    RecordingWatchTask(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // Without a recorder, nothing is watched or started.
            if(this.activity.mediaRecorder != null) {
                // The observer is started before recording, so it is already watching when the
                // file is first written and closed.
                new CaptureFileObserver(this, AppPaths.captureDir + "capture.mp4").startWatching();
                this.activity.runOnUiThread(new RecordingStarter(this));
            }
        }
        catch(Exception e) {
            // Any failure is only logged, and in that case recording does not start.
            Log.e("CaptureActivity", e.getMessage());
        }
    }
}
