/*
 * When playback completes, resets the playback button and switches it off as if the user had done
 * so, but only while isPlaying is set.
 */
package com.application.fotodanzPlus;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final AudioActivity activity;
    PlaybackCompletionListener(AudioActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // Checking isPlaying means a completion that arrives after playback was already stopped
        // does nothing.
        if(this.activity.isPlaying.get()) {
            this.activity.playbackButton.reset();
            // reset() tells no listener: switching off is what enables recording again
            this.activity.onToggleOff(this.activity.playbackButton);
            // The flag is cleared only after onToggleOff has run.
            this.activity.isPlaying.set(false);
        }
    }
}
