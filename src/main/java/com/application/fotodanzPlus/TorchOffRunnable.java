/*
 * Turns the activity's torch off through the task's activity.
 */
package com.application.fotodanzPlus;

final class TorchOffRunnable implements Runnable {
    final VideoProcessingTask task;
    TorchOffRunnable(VideoProcessingTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        // VideoProcessingTask posts this runnable with a 300 ms delay.
        this.task.activity.setTorch(false);
    }
}
