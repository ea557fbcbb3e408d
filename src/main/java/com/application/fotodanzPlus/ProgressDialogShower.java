package com.application.fotodanzPlus;

/**
 * Shows the processing dialog on the UI thread. Needs progressDialog to be non-null.
 */
final class ProgressDialogShower implements Runnable {
    final VideoProcessingTask task;
    ProgressDialogShower(VideoProcessingTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.progressDialog.show();
    }
}
