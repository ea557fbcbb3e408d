/*
 * Decodes animation frames through a native library, and the Java object keeps no decoder state of
 * its own. Every public method forwards to a native call. Frames can be read two ways: getFrame
 * copies one frame into a new Java pixel array, while initSharedMemory and fillFrameShared work
 * with a memory handle on the native side. Unlike GIFDecoder, a failed fillFrameShared throws
 * rather than returning false.
 */
package com.application.common;

public class APNGDecoder extends GenericDecoder {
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
        // Runs once when the class is initialized; a missing library throws UnsatisfiedLinkError,
        // and nothing in this class catches it.
        System.loadLibrary("Utils");
        System.loadLibrary("APNGDecoder");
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

    public FrameBuffer getFrame(int index) {
        // Holds x, y, width and height in that order, as read back below.
        int[] frameProps = new int[4];
        GetFrameData(index, frameProps);
        FrameBuffer fb = new FrameBuffer();
        fb.x = frameProps[0];
        fb.y = frameProps[1];
        fb.width = frameProps[2];
        fb.height = frameProps[3];
        // One int per pixel, so a 10 by 20 frame gets 200 ints. The booleans from GetFrameData and
        // FillFrameBitmap are not checked, so a failed read still returns a FrameBuffer.
        fb.pixels = new int[(fb.width * fb.height)];
        FillFrameBitmap(index, fb.pixels);
        return fb;
    }

    public void getFrameProps(int index, int[] props) {
        GetFrameData(index, props);
    }

    public boolean initSharedMemory(int handle) {
        return InitSharedMemory(handle);
    }

    public boolean fillFrameShared(int index) {
        boolean result = FillFrameShared(index);
        if (result) {
            return result;
        }
        // rethrow always throws, so this throw is never reached; it lets the compiler accept that
        // the method cannot fall through without a return.
        throw APNGDecoder.<RuntimeException>rethrow(new Exception("Invalid memory buffer for frame " + String.valueOf(index)));
    }

    public void destroy() {
        Destroy();
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Exception propagates unchanged even
        // though T is RuntimeException at the call site.
        throw (T) thrown;
    }
}
