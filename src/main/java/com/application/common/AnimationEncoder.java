package com.application.common;

/** An animation file writer: APNGEncoder or GIFEncoder. */
public interface AnimationEncoder {
    void initialize();

    void start(String value);

    void setDelay(int delay);

    void reset();

    boolean addFrame(int width, int height, int[] pixels, int x, int y);

    boolean finish(String title, String outputPath);
}
