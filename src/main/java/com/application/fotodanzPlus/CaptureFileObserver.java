/*
 * Watches a file and stops watching at its first CLOSE_WRITE event. The stopped flag makes sure
 * stopWatching is called only once.
 */
package com.application.fotodanzPlus;

import android.os.FileObserver;

final class CaptureFileObserver extends FileObserver {
    final RecordingWatchTask watchTask;
    private boolean stopped;

    CaptureFileObserver(RecordingWatchTask watchTask, String path) {
        super(path);
        this.stopped = false;
        this.watchTask = watchTask;
    }

    @Override
    public final void onEvent(int event, String path) {
        // The flag ignores any events that still arrive after the first close-write.
        if((!this.stopped) && (event == FileObserver.CLOSE_WRITE)) {
            this.stopped = true;
            this.stopWatching();
        }
    }
}
