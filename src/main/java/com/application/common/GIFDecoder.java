/*
 * Decodes GIF frames through a native library; each public method forwards to a native call, and
 * no decoder state is kept in Java. getFrame copies one frame into a new pixel array, while
 * initSharedMemory and fillFrameShared work through a native memory handle.
 */
package com.application.common;

public class GIFDecoder extends GenericDecoder {
    private native void Destroy();

    private native boolean FillFrameBitmap(int index, int[] pixels);

    private native boolean FillFrameShared(int index);

    private native String GetBuild();

    private native int GetDelay();

    private native boolean GetFrameData(int index, int[] props);

    private native int GetFramesCount();

    private native String GetGUID();

    private native boolean Init();

    private native boolean InitSharedMemory(int handle);

    private native boolean Open(String path);

    static {
        // Runs on class initialization; a missing library throws UnsatisfiedLinkError to the first
        // code that touches the class.
        System.loadLibrary("Utils");
        System.loadLibrary("GIFDecoder");
    }

    public boolean init() {
        return Init();
    }

    public boolean open(String path) {
        return Open(path);
    }

    public int getDelayTime() {
        return GetDelay();
    }

    public String getGUID() {
        return GetGUID();
    }

    public String getBuild() {
        return GetBuild();
    }

    public int getFramesCount() {
        return GetFramesCount();
    }

    public void getFrameProps(int index, int[] props) {
        GetFrameData(index, props);
    }

    public FrameBuffer getFrame(int index) {
        // Filled as x, y, width and height; the pixel array below gets width times height ints, so
        // a 4 by 3 frame gets 12.
        int[] frameProps = new int[4];
        GetFrameData(index, frameProps);
        FrameBuffer fb = new FrameBuffer();
        fb.x = frameProps[0];
        fb.y = frameProps[1];
        fb.width = frameProps[2];
        fb.height = frameProps[3];
        fb.pixels = new int[(fb.width * fb.height)];
        // The boolean results of both native calls are not checked, so a failed read still returns
        // a FrameBuffer.
        FillFrameBitmap(index, fb.pixels);
        return fb;
    }

    public boolean initSharedMemory(int handle) {
        return InitSharedMemory(handle);
    }

    public boolean fillFrameShared(int index) {
        // Returns false on failure, where APNGDecoder.fillFrameShared throws instead.
        return FillFrameShared(index);
    }

    public void destroy() {
        Destroy();
    }
}
