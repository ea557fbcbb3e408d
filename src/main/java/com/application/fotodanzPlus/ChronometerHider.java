package com.application.fotodanzPlus;

final class ChronometerHider implements Runnable {
    final ChronometerHideScheduler hider;
    ChronometerHider(ChronometerHideScheduler hider) {
        super();
        this.hider = hider;
    }

    @Override
    public final void run() {
        // 4 is View.INVISIBLE, so the chronometer keeps its layout space.
        this.hider.activity.recordChronometer.setVisibility(4);
    }
}
