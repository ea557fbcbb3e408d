package com.application.fotodanzPlus;

import android.view.View;

final class ChronometerHider implements Runnable {
    final ChronometerHideScheduler hider;
    ChronometerHider(ChronometerHideScheduler hider) {
        super();
        this.hider = hider;
    }

    @Override
    public final void run() {
        // Invisible, not gone, so the chronometer keeps its layout space.
        this.hider.activity.recordChronometer.setVisibility(View.INVISIBLE);
    }
}
