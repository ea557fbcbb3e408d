/*
 * Turns the display rotation and the camera's mounting angle into a preview rotation, applies it
 * and stores it as the activity's deviceAngle.
 */
package com.application.fotodanzPlus;

import android.hardware.Camera;
import android.view.Surface;

final class CameraOrientationSetter implements Runnable {
    final CaptureActivity activity;
    CameraOrientationSetter(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        int degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.activity.cameraFacing, info);
        // Any rotation other than 90, 180 or 270 keeps degrees at 0.
        switch(this.activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180: {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270: {
                degrees = 270;
                break;
            }
            default: {
                break;
            }
        }

        // front-facing cameras are mirrored
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera with orientation 270 and display rotation 90: (90+270)%360 = 0, then
            // (360-0)%360 = 0.
            degrees = (360 - (degrees + info.orientation) % 360) % 360;
        }
        else {
            // Back camera with orientation 90 and rotation 0: (90-0+360)%360 = 90. With rotation
            // 270 the result is (90-270+360)%360 = 180.
            degrees = (info.orientation - degrees + 360) % 360;
        }

        this.activity.camera.setDisplayOrientation(degrees);
        // The same value is kept in the activity for code that needs it after the preview has been
        // oriented.
        this.activity.deviceAngle = degrees;
    }
}
