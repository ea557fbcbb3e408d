/*
 * Writes an animated PNG through a native encoder and keeps its settings in fields until the first
 * frame arrives. The constructor, start and setDelay only record values. The first addFrame passes
 * those values, together with that frame's width and height, to the native Start, and later frames
 * go straight to AddFrame. initialize clears the started flag, so the next addFrame starts a new
 * native session.
 */
package com.application.common;

public class APNGEncoder implements AnimationEncoder {
    private native boolean AddFrame(int width, int height, int[] pixels, int x, int y);

    private native boolean Finish();

    private native void Init();

    private native boolean Start(String title, String inputPath, String outputPath, int loopCount, int frameDelay, int width, int height);

    static {
        System.loadLibrary("Utils");
        System.loadLibrary("APNGEncoder");
    }

    private String inputPath;
    private String outputPath;
    private String title;
    private boolean started;
    private int loopCount;
    private int frameDelay;
    private int frameIndex;

    public APNGEncoder(String inputPath, String outputPath, int frameDelay) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.frameDelay = frameDelay;
        this.started = false;
    }

    public final void initialize() {
        Init();
        this.started = false;
    }

    public final void start(String title) {this.title = title;}

    /**
     * The argument is stored as the loop count passed to Start, not as a frame delay; the delay
     * comes from the constructor.
     */
    public final void setDelay(int loopCount) {this.loopCount = loopCount;}

    public final void reset() {this.frameIndex = 0;}

    // The native encoder is started lazily with the size of the first frame
    public final boolean addFrame(int width, int height, int[] pixels, int x, int y) {
        boolean result = true;
        if (!this.started) {
            result = Start(this.title, this.inputPath, this.outputPath, this.loopCount, this.frameDelay, width, height);
            // If Start fails, started stays false, this call returns false without adding the
            // frame, and the next addFrame tries Start again.
            this.started = result;
        }
        if (result) {
            return AddFrame(width, height, pixels, x, y);
        }
        return result;

    }

    /**
     * Both arguments are ignored; the title and output path were already given to Start.
     */
    public final boolean finish(String title, String outputPath) {return Finish();
    }
}
