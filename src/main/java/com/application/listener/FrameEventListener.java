/*
 * Callbacks for data becoming ready with a PlayMode, a frame range with its reference frame, a
 * selected frame and a position change.
 */
package com.application.listener;

import com.application.common.PlayMode;

public interface FrameEventListener {
    void onDataReady(PlayMode playMode);

    void onFrameRangeChanged(int start, int end, int refFrame);

    void onFrameSelected(int index);

    void onPositionChanged(int position);
}
