/*
 * Posts a ChronometerHider to the UI thread, so it can run from any thread, such as a timer
 * thread.
 */
package com.application.fotodanzPlus;

final class ChronometerHideScheduler implements Runnable {
    final CaptureActivity activity;
    ChronometerHideScheduler(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new ChronometerHider(this));
    }
}
