/*
 * Sets up ImageManager for a capture with the given orientation and scaled duration. It then
 * schedules the recording watch to run at once on the watch timer.
 */
package com.application.fotodanzPlus;

import com.application.common.ImageManager;

import java.util.Timer;

/**
 * Prepares ImageManager for a new capture, then starts the recording watch on its timer.
 */
final class FrameCaptureStarter implements Runnable {
    final CaptureActivity activity;
    final int scaledDuration;
    final int orientation;
    FrameCaptureStarter(CaptureActivity activity, int orientation, int scaledDuration) {
        super();
        this.activity = activity;
        this.orientation = orientation;
        this.scaledDuration = scaledDuration;
    }

    @Override
    public final void run() {
        // init is called with the orientation before alloc sizes storage by the scaled duration.
        ImageManager.init(this.orientation);
        ImageManager.alloc(this.scaledDuration);
        // A fresh timer comes with a fresh RecordingWatchTask. If a timer exists, the watchTask
        // already stored is scheduled.
        if(this.activity.watchTimer == null) {
            this.activity.watchTimer = new Timer();
            this.activity.watchTask = new RecordingWatchTask(this.activity);
        }

        // With a delay of 0, the watch runs as soon as the timer thread is free.
        this.activity.watchTimer.schedule(this.activity.watchTask, 0);
    }
}
