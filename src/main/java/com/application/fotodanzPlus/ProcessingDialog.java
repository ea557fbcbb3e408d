/*
 * A horizontal progress dialog from 0 to 100 that the user cannot cancel. Pressing back sets the
 * activity's canceled flag, which the processing loop checks.
 */
package com.application.fotodanzPlus;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

final class ProcessingDialog extends ProgressDialog {
    final CaptureActivity activity;
    public ProcessingDialog(CaptureActivity activity, Context context, String message) {
        super(context);
        this.activity = activity;
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.setIndeterminate(false);
        // Because the dialog is not cancelable, back does not dismiss it. Back only raises the
        // flag.
        this.setCancelable(false);
        this.setMessage(message);
        this.setMax(100);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touch events go straight to the base dialog.
        return super.onTouchEvent(event);
    }

    @Override
    public final void onBackPressed() {
        // The flag is set before the base handling runs.
        this.activity.canceled.set(true);
        super.onBackPressed();
    }
}
