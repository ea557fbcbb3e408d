/*
 * Frees the activity's camera: stops the preview when one runs, detaches the display and
 * callbacks, releases the camera and sets the field to null.
 */
package com.application.fotodanzPlus;

import java.io.IOException;

final class CameraReleaser implements Runnable {
    final CaptureActivity activity;
    CameraReleaser(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no camera this does nothing, so the method can run more than once.
        if(this.activity.camera != null) {
            try {
                if(this.activity.previewRunning) {
                    this.activity.camera.stopPreview();
                }

                this.activity.camera.setPreviewDisplay(null);
            }
            catch(IOException e) {
                // A failure to detach the display is printed, and the release still goes ahead.
                e.printStackTrace();
            }

            this.activity.camera.setPreviewCallback(null);
            this.activity.camera.setPreviewCallbackWithBuffer(null);
            this.activity.camera.release();
            // The field is cleared after release, so other code sees that no camera is held.
            this.activity.camera = null;
        }
    }
}
