/*
 * Opens the camera chosen by the activity's facing and hands it back to the caller through slot 0
 * of a shared array.
 */
package com.application.fotodanzPlus;

import android.hardware.Camera;
import android.os.Build;

final class CameraOpener implements Runnable {
    final CaptureActivity activity;
    /**
     * The caller's array serves as an out parameter, because run() cannot return the opened
     * camera.
     */
    final Camera[] cameras;
    CameraOpener(CaptureActivity activity, Camera[] cameras) {
        super();
        this.activity = activity;
        this.cameras = cameras;
    }

    @Override
    public final void run() {
        try {
            // The open call that takes a camera index is used only above SDK 8. Older platforms
            // open the default camera.
            if(Build.VERSION.SDK_INT > 8) {
                this.cameras[0] = Camera.open(this.activity.cameraFacing);
            }
            else {
                this.cameras[0] = Camera.open();
            }
        }
        catch(Exception e) {
            // On failure the array slot is left as it was.
            this.activity.markCameraFailed();
        }
    }
}
