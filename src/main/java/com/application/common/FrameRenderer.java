package com.application.common;

/**
 * Draws the decoder's frames and reads them back, one at a time.
 */
public interface FrameRenderer {
    /** Waits for the next decoded frame and makes it the current one. */
    void beginFrame();

    /**
     * Draws the current frame. The crop offsets are fractions of the decoded buffer, the scales
     * map the buffer to the video size, and the rotation is in degrees.
     */
    void drawFrame(float cropLeft, float cropTop, float scaleX, float scaleY, float rotation);

    /** The drawn frame, width × height ARGB pixels (as in a Bitmap), rows from the top. */
    int[] readPixels();
}
