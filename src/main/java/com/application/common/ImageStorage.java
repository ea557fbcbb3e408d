/*
 * Wraps one native image store per Java instance: frames go in through add, or through addShared
 * together with a native shared-memory handle, and come back through getProperties and getBuffer
 * or their rotated variants. Each instance also carries an ID taken from the elapsed-realtime
 * clock when it is constructed.
 */
package com.application.common;

import android.os.SystemClock;

public class ImageStorage {
    private static final int H = 3;
    private static final int W = 2;
    private static final int X = 0;
    private static final int Y = 1;

    /**
     * Set by the field initializer before the constructor body runs, so the 5 ms sleep comes after
     * the timestamp. Two instances built one after another on the same thread therefore get IDs at
     * least 5 ms apart, unless the sleep is interrupted.
     */
    private long m_ID = SystemClock.elapsedRealtime();

    private native boolean Add(int[] pData, int nX, int nY, int nWidth, int nHeight);

    private native boolean AddShared(int nX, int nY, int nWidth, int nHeight);

    private native boolean Alloc(int nCount);

    private native void Clear();

    private native int CreateSharedMemory();

    private native void Delete();

    private native void DestroySharedMemory();

    private native void GetBuffer(int nFrame, int[] pData);

    private native void GetBufferRotated90Left(int nFrame, int[] pData);

    private native int GetIndex();

    private native void GetProperties(int nFrame, int[] uiSize);

    private native void GetPropertiesRotated90Left(int nFrame, int[] uiSize);

    static {
        System.loadLibrary("Utils");
        System.loadLibrary("ImageStorage");
    }

    public ImageStorage() {
        // Short pause after taking the timestamp used as the ID
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // The interrupt status is set again, so the caller still sees the cancellation.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public boolean alloc(int nCount) { return Alloc(nCount); }

    public long getID() { return m_ID; }

    public boolean add(int[] pData, int nX, int nY, int nWidth, int nHeight) { return Add(pData, nX, nY, nWidth, nHeight); }

    public void getProperties(int nFrame, int[] uiSize) { GetProperties(nFrame, uiSize); }

    public void getBuffer(int nFrame, int[] pData) { GetBuffer(nFrame, pData); }

    public void getPropertiesRotated_90Left(int nFrame, int[] uiSize) { GetPropertiesRotated90Left(nFrame, uiSize); }

    public void getBufferRotated_90Left(int nFrame, int[] pData) { GetBufferRotated90Left(nFrame, pData); }

    public int getStorageIndex() { return GetIndex(); }

    public int createSharedMemory() { return CreateSharedMemory(); }

    public boolean addShared(int nX, int nY, int nWidth, int nHeight) { return AddShared(nX, nY, nWidth, nHeight); }

    public void destroySharedMemory() { DestroySharedMemory(); }

    public void clear() { Clear(); }

    public void delete() { Delete(); }
}
