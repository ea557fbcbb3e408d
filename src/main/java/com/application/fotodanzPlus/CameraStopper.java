package com.application.fotodanzPlus;

/**
 * Cancels the timers and sets them to null, so the next start creates fresh ones, then stops
 * preview, releases the camera and re-enables the controls.
 */
final class CameraStopper implements Runnable {
    final CaptureActivity activity;
    CameraStopper(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.watchTimer != null) {
            this.activity.watchTimer.cancel();
        }

        this.activity.watchTimer = null;
        if(this.activity.recordTimer != null) {
            this.activity.recordTimer.cancel();
        }

        this.activity.recordTimer = null;
        if(this.activity.delayTimer != null) {
            this.activity.delayTimer.cancel();
        }

        this.activity.delayTimer = null;
        new CameraReleaser(this.activity).run();
        this.activity.cancelTimers();
        this.activity.enableControls();
    }
}
