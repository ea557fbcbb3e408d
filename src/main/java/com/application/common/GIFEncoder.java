/*
 * Forwards every encoder call straight to a native GIF encoder and keeps no state in Java. The
 * output path goes to Start, and again to Finish together with the title.
 */
package com.application.common;

public class GIFEncoder implements AnimationEncoder {

    private native boolean AddFrame(int width, int height, int[] pixels, int x, int y);

    private native boolean Finish(String title, String outputPath);

    private native void Init(boolean bUnused);

    private native boolean Start(String outputPath);

    static {
        System.loadLibrary("Utils");
        System.loadLibrary("GIFEncoder");
    }

    private native void SetDelay(int delay);

    private native void SetRepeat(int repeat);

    public final void initialize() { Init(false); }

    /**
     * The boolean from the native Start is discarded, so a failed start is not reported to the
     * caller.
     */
    public final void start(String outputPath) { Start(outputPath); }

    public final void setDelay(int delay) { SetDelay(delay); }

    /**
     * Only sets the native repeat count to 0.
     */
    public final void reset() { SetRepeat(0); }

    public final boolean addFrame(int width, int height, int[] pixels, int x, int y) { return AddFrame(width, height, pixels, x, y); }

    public final boolean finish(String title, String outputPath) { return Finish(title, outputPath);
    }
}
