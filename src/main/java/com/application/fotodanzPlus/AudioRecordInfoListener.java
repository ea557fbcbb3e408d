package com.application.fotodanzPlus;

import android.media.MediaRecorder;

/**
 * Resets the record button when the recorder stops on its own.
 */
final class AudioRecordInfoListener implements MediaRecorder.OnInfoListener {
    final AudioActivity activity;
    AudioRecordInfoListener(AudioActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onInfo(MediaRecorder recorder, int what, int extra) {
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            this.activity.recordButton.reset();
            // reset() tells no listener, so the take is ended and kept here as switching off does
            this.activity.onToggleOff(this.activity.recordButton);
        }
    }
}
