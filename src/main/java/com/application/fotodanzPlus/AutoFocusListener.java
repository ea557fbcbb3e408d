/*
 * After autofocus completes, locks exposure and white balance where the camera supports it, and
 * then starts the recording. It is the callback that AutoFocusRetry passes to autoFocus, and it
 * clears the recordStarting flag that AutoFocusRetry set.
 */
package com.application.fotodanzPlus;

import android.hardware.Camera;

final class AutoFocusListener implements Camera.AutoFocusCallback {
    final CaptureActivity activity;
    AutoFocusListener(CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        boolean exposureLockSupported = parameters.isAutoExposureLockSupported();
        boolean whiteBalanceLockSupported = parameters.isAutoWhiteBalanceLockSupported();
        // Each lock is applied only if the camera reports support for it. Setting an unsupported
        // lock could make setParameters fail.
        if(exposureLockSupported) {
            parameters.setAutoExposureLock(true);
        }

        if(whiteBalanceLockSupported) {
            parameters.setAutoWhiteBalanceLock(true);
        }

        camera.setParameters(parameters);
        // Focus is requested again with a null callback, so this listener is not called a second
        // time for this take.
        camera.autoFocus(null);
        // Recording starts only after the parameters are written, so the locks are in place for
        // the whole take.
        this.activity.startRecording();
        this.activity.recordStarting = false;
    }
}
