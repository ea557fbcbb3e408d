package com.application.common;

/**
 * One frame's pixels (ARGB) with its size and its offset in the animation.
 * The decoders write the offset as x/y, the wallpaper as left/top and the player as frameX/frameY.
 */
public class FrameBuffer {
    public int[] pixels;
    public int width;
    public int height;
    public int x;
    public int y;
    public int left;
    public int top;
    public int frameX;
    public int frameY;
}
