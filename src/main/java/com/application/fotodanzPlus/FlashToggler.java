/*
 * Switches the activity camera's flash between torch and off by reading its parameters, changing
 * the flash mode and writing them back.
 */
package com.application.fotodanzPlus;

import android.hardware.Camera;

final class FlashToggler implements Runnable {
    final CaptureActivity activity;
    final boolean torchOn;
    FlashToggler(CaptureActivity activity, boolean torchOn) {
        super();
        this.activity = activity;
        this.torchOn = torchOn;
    }

    @Override
    public final void run() {
        // The activity's camera must be non-null when this runs, because it is dereferenced
        // without a check.
        Camera.Parameters parameters = this.activity.camera.getParameters();
        if(this.torchOn) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        // The new flash mode takes effect only with this write.
        this.activity.camera.setParameters(parameters);
    }
}
