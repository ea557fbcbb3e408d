/*
 * Prepares the activity's timers, opens the camera and sets its orientation, video profile,
 * preview surface and parameters. If no camera can be opened, it shows an alert instead. It then
 * either unblocks gestures, starts the preview and resets the tasks, or, when lifecycleState is
 * -1, blocks gestures and sets up the video profile again. The activity is registered as the
 * surface callback, so it receives the surface events that follow.
 */
package com.application.fotodanzPlus;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.Timer;

/**
 * Opens the camera and wires it to the live view. On failure it alerts and marks the camera
 * as failed.
 */
final class CameraStarter implements Runnable {
    final CaptureActivity activity;
    CameraStarter(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Timers are created only when missing. CameraStopper cancels them and sets them to
        // null, and a cancelled Timer cannot schedule again.
        if(this.activity.watchTimer == null) {
            this.activity.watchTimer = new Timer();
        }

        if(this.activity.recordTimer == null) {
            this.activity.recordTimer = new Timer();
        }

        if(this.activity.delayTimer == null) {
            this.activity.delayTimer = new Timer();
        }

        // The chronometer is reset before the camera opens, so it is ready before the preview
        // starts.
        this.activity.resetChronometer();
        // The camera comes from the activity's getCamera. A null result leads to the alert branch
        // below.
        this.activity.camera = this.activity.getCamera();
        if(this.activity.camera != null) {
            this.activity.setCameraDisplayOrientation();
            this.activity.setupVideoProfile();
            this.activity.zoomView.setVisibility(View.VISIBLE);
            // The zoom control is reset along with the newly opened camera.
            this.activity.zoomView.reset();
            this.activity.liveView.setVisibility(View.VISIBLE);
            this.activity.surfaceHolder = this.activity.liveView.getHolder();
            // Older platforms need push buffers for camera preview.
            this.activity.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // The activity becomes the SurfaceHolder callback and hears about surface changes from
            // here on.
            this.activity.surfaceHolder.addCallback(this.activity);
            try {
                this.activity.camera.setPreviewDisplay(this.activity.surfaceHolder);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // Parameters are read once, changed, and written back in one setParameters call.
            Camera.Parameters parameters = this.activity.camera.getParameters();
            // Continuous video focus is set only for the back camera.
            if(this.activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // frameHeight is passed as the preview width and frameWidth as the preview height.
            parameters.setPreviewSize(this.activity.frameHeight, this.activity.frameWidth);
            try {
                if(parameters.isZoomSupported()) {
                    // Zoom is set to 1 only on cameras that support zoom.
                    parameters.setZoom(1);
                }

                // The stabilization keys are plain strings. Stabilization is switched on only when
                // the camera reports the string "true" for support.
                if("true".equals(parameters.get("video-stabilization-supported"))) {
                    parameters.set("video-stabilization", "true");
                }

                this.activity.camera.setParameters(parameters);
            }
            catch(Exception e) {
                // If the camera rejects the parameters, the error is only logged and the preview
                // still starts below.
                Log.e("CaptureActivity", e.getMessage());
            }
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("Camera failed!");
            builder.setTitle("fotodanz+");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(true);
            builder.create().show();
            // The camera is marked failed after the alert has been shown.
            this.activity.markCameraFailed();
        }

        // This branch runs for every lifecycleState except -1.
        if(this.activity.lifecycleState != -1) {
            this.activity.gestureListenerView.unblock();
            if(this.activity.camera != null) {
                try {
                    this.activity.camera.startPreview();
                }
                catch(Exception e) {
                    CaptureActivity.writeCrashLog(e);
                    e.printStackTrace();
                }

                // Tasks are reset only once a camera exists and its preview was started.
                this.activity.resetTasks();
            }
        }
        else {
            this.activity.gestureListenerView.block();
            // Here the profile is set up a second time, after gestures are blocked.
            this.activity.setupVideoProfile();
        }
    }
}
