/*
 * Exposes a set of static native calls as Java methods; all state stays on the native side and is
 * shared by every caller in the process. Most wrappers hold lockObject for the whole native call,
 * so only one of them runs at a time. load, init and cancel skip the lock. Several wrappers pass
 * fixed values for native parameters that the Java signatures do not expose.
 */
package com.application.common;

import android.util.Log;

public class ImageManager {
    // Serializes calls into the native image manager
    private static Object lockObject = new Object();

    private static native int AddImageRGBA(int nIndex, int[] pData, int nX, int nY, int nWidth, int nHeight);

    private static native int Alloc(int nLengthMax);

    private static native void Cancel();

    private static native boolean ConvertAPNGtoGIF(String strAPNGPath, String strGIFPath);

    private static native void Destroy();

    private static native void EndAddFrames(int nFrameCount);

    private static native boolean EstimateMotionFrames(boolean bAlign, boolean bUnused1, boolean bUnused2);

    private static native boolean GenerateAnimation(String strOutputPath, String strName, String strVersion, String strApkPath, int[] pFilterIds, int nFilterCount, int nFilterMode, int nPremiumMode, MotionRegion[] pMotionData, int nPlayMode, int nFrameDelay, boolean bFullFrame, boolean bUnused, boolean bAsGIF);

    private static native int GetDisplayBuffer(int nFrameIndex, int[] pDisplayBuffer);

    private static native void GetDisplayProperties(int[] nProperties);

    private static native int GetFilteredFrameProperties(int nFrameIndex, int[] nProperties);

    private static native void GetFrameEdgesWidth(int[] nEdgesWidth);

    private static native void Init(int nThreads);

    private static native void InitProcessor();

    private static native void Load();

    private static native int PrepareAnimationForEdit(String strGIFFilePath);

    private static native boolean PreviewColorFilter(int[] pFrameData, int[] pFilterIds, int nFilterCount, int nFilterMode, int nPremiumMode, String strApkPath);

    private static native void ProcessFrame(int nFrameIndex, boolean bBackCamera, boolean bUnused);

    private static native boolean ReleaseProcessor();

    private static native String ScaleAnimation(String strInputFolder, String strOutputFolder, int nScale);

    private static native void SetFramesRange(int nStartIndex, int nEndIndex);

    private static native void SetRefFrame(int nFrameIndex);

    static {
        // All five loads share one try block, so the first failure skips every later loadLibrary.
        // The error is logged rather than thrown, so the class still loads and a later native call
        // throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("Utils");
            System.loadLibrary("GIFEncoder");
            System.loadLibrary("GIFDecoder");
            System.loadLibrary("MotionEstimator");
            System.loadLibrary("ImageManager");
        } catch (UnsatisfiedLinkError e) {
            Log.e("ImageManager", e.getMessage());
        }
    }

    /**
     * Neither load nor init takes the lock, so they are not serialized with locked calls running
     * on other threads.
     */
    public static void load() { Load(); }

    public static void init(int nThreads) { Init(nThreads); }

    public static void alloc(int nLengthMax) { synchronized (lockObject) {
        // Every synchronized wrapper uses the same static lock, so calls to any two of them from
        // different threads never overlap.
        Alloc(nLengthMax);
    }
    }

    public static void addImageRGBA(int nIndex, int[] pData, int nWidth, int nHeight) {
        synchronized (lockObject) {
            // The image region always starts at 0, 0, because the native x and y parameters are
            // not exposed.
            AddImageRGBA(nIndex, pData, 0, 0, nWidth, nHeight);
        }
    }

    public static void endAddFrames(int nFrameCount) { synchronized (lockObject) {
        EndAddFrames(nFrameCount);
    }
    }

    public static void getDisplayProperties(int[] nProperties) { synchronized (lockObject) {
        GetDisplayProperties(nProperties);
    }
    }

    public static int getFilteredFrameProperties(int nFrameIndex, int[] nProperties) {
        synchronized (lockObject) {
            // Returning from inside the synchronized block still releases the lock before the
            // caller sees the value.
            return GetFilteredFrameProperties(nFrameIndex, nProperties);
        }
    }

    public static int getDisplayBuffer(int nFrameIndex, int[] pDisplayBuffer) {
        synchronized (lockObject) {
            return GetDisplayBuffer(nFrameIndex, pDisplayBuffer);
        }
    }

    public static void initProcessor() { synchronized (lockObject) {
        InitProcessor();
    }
    }

    public static void processFrame(int nFrameIndex, boolean bBackCamera) {
        synchronized (lockObject) {
            // The third native flag is always false.
            ProcessFrame(nFrameIndex, bBackCamera, false);
        }
    }

    public static void setRefFrame(int nFrameIndex) { synchronized (lockObject) {
        SetRefFrame(nFrameIndex);
    }
    }

    public static void setFramesRange(int nStartIndex, int nEndIndex) {
        synchronized (lockObject) {
            SetFramesRange(nStartIndex, nEndIndex);
        }
    }

    public static boolean estimateMotionFrames(boolean bAlign) {
        boolean estimateMotionFrames;

        synchronized (lockObject) {
            // The two extra native flags are always false; the result is kept in a local so it is
            // returned after the lock is released.
            estimateMotionFrames = EstimateMotionFrames(bAlign, false, false);
        }
        return estimateMotionFrames;
    }

    public static boolean previewColorFilter(int[] pFrameData, int[] pFilterIds, int nFilterCount, int nFilterMode, int nPremiumMode, String strApkPath) {
        boolean previewColorFilter;
        synchronized (lockObject) {
            previewColorFilter = PreviewColorFilter(pFrameData, pFilterIds, nFilterCount, nFilterMode, nPremiumMode, strApkPath);
        }
        return previewColorFilter;
    }

    public static boolean generateAnimation(String strOutputPath, String strName, String strVersion, String strApkPath, int[] pFilterIds, int nFilterCount, int nFilterMode, int nPremiumMode, MotionRegion[] pMotionData, int nPlayMode, int nFrameDelay, boolean bFullFrame, boolean bUnused) {
        boolean GenerateAnimation;
        synchronized (lockObject) {
            // bAsGIF is always false here, while bUnused is passed through from the caller.
            GenerateAnimation = GenerateAnimation(strOutputPath, strName, strVersion, strApkPath, pFilterIds, nFilterCount, nFilterMode, nPremiumMode, pMotionData, nPlayMode, nFrameDelay, bFullFrame, bUnused, false);
        }
        return GenerateAnimation;
    }

    public static void getFrameEdgesWidth(int[] nEdgesWidth) {
        synchronized (lockObject) {
            GetFrameEdgesWidth(nEdgesWidth);
        }
    }

    public static String scaleAnimation(String strInputFolder, String strOutputFolder, int nScale) {
        String ScaleAnimation;
        synchronized (lockObject) {
            ScaleAnimation = ScaleAnimation(strInputFolder, strOutputFolder, nScale);
        }
        return ScaleAnimation;
    }

    public static boolean releaseProcessor() {
        boolean releaseProcessor;
        synchronized (lockObject) {
            releaseProcessor = ReleaseProcessor();
        }
        return releaseProcessor;
    }

    public static int prepareAnimationForEdit(String strGIFFilePath) {
        int prepareAnimationForEdit;
        synchronized (lockObject) {
            prepareAnimationForEdit = PrepareAnimationForEdit(strGIFFilePath);
        }
        return prepareAnimationForEdit;
    }

    public static boolean convertAPNGtoGIF(String strAPNGPath, String strGIFPath) {
        boolean convertAPNGtoGIF;
        synchronized (lockObject) {
            convertAPNGtoGIF = ConvertAPNGtoGIF(strAPNGPath, strGIFPath);
        }
        return convertAPNGtoGIF;
    }

    /**
     * Runs without the lock, so it does not wait for a locked call on another thread to finish.
     */
    public static void cancel() { Cancel(); }

    public static void destroy() { synchronized (lockObject) {
        Destroy();
    }
    }
}
