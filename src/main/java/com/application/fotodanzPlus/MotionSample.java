/*
 * Holds three float offsets, one for each axis, together with the activity they belong to.
 */
package com.application.fotodanzPlus;

final class MotionSample {
    final CaptureActivity activity;
    /**
     * The offsets are not final, so a sample can be updated in place.
     */
    float offsetX;
    float offsetY;
    float offsetZ;
    MotionSample(CaptureActivity activity, float offsetX, float offsetY, float offsetZ) {
        super();
        this.activity = activity;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }
}
