package com.application.listener;

import com.application.common.PlayMode;

/**
 * Implementers must provide all four callbacks; none has a default body.
 */
public interface FrameEventListener {
    void onDataReady(PlayMode playMode);

    void onFrameRangeChanged(int i, int i2, int i3);

    void onFrameSelected(int i);

    void onPositionChanged(int i);
}
