package com.application.fotodanzPlus;

/**
 * Asks for a new layout pass, so that onGlobalLayout fits the live view to the frame size that
 * setupVideoProfile is about to choose.
 */
final class RecordSetupRunnable implements Runnable {
    final CaptureActivity activity;
    RecordSetupRunnable(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.liveView != null) {
            this.activity.liveView.requestLayout();
        }
    }
}
