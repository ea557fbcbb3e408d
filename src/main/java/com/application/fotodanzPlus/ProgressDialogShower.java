package com.application.fotodanzPlus;

/**
 * Shows the processing dialog on the UI thread, if the task made one.
 */
final class ProgressDialogShower implements Runnable {
    final VideoProcessingTask task;
    ProgressDialogShower(VideoProcessingTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.progressDialog != null) this.task.progressDialog.show();
    }
}
