package com.application.fotodanzPlus;

import android.view.View;

/**
 * Hides the zoom overlay once the recorder has started, so the zoom stays fixed for the whole take.
 */
final class PreviewHalter implements Runnable {
    final CaptureActivity activity;
    PreviewHalter(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if(this.activity.zoomView != null) {
            this.activity.zoomView.setVisibility(View.INVISIBLE);
        }
    }
}
