package com.application.common;

import android.os.SystemClock;

public abstract class GenericDecoder {
    public abstract int getDelayTime();

    public abstract void destroy();

    public abstract boolean fillFrameShared(int index);

    public abstract String getBuild();

    public abstract FrameBuffer getFrame(int index);

    public abstract void getFrameProps(int index, int[] props);

    public abstract int getFramesCount();

    public abstract String getGUID();

    public abstract boolean init();

    public abstract boolean initSharedMemory(int handle);

    public abstract boolean open(String path);

    /**
     * Set before the constructor body runs; the 5 ms sleep keeps IDs of decoders created one after
     * another on a thread apart.
     */
    private long m_ID = SystemClock.elapsedRealtime();

    public GenericDecoder() {
        // Short pause after taking the timestamp used as the ID
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // The interrupt status is set again, so the caller still sees the cancellation.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public long getID() { return m_ID; }

}
