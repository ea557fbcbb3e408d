package com.application.fotodanzPlus;

/**
 * Turns the torch off. Posted 300 ms after processing starts.
 */
final class DelayedProgressShower implements Runnable {
    final VideoProcessingTask task;
    DelayedProgressShower(VideoProcessingTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.activity.setTorch(false);
    }
}
