package com.application.fotodanzPlus;

/*
* Posts a runnable to the UI thread that hides the view.
*/
final class UiHideScheduler implements Runnable {
	/**
	 * Outer class scope
	 */
	final RecordingEndTask tickTask;

	UiHideScheduler(RecordingEndTask endTask) {
		tickTask = endTask;
	}

	/**
	 * View changes must run on the UI thread, so the hide is handed to runOnUiThread.
	 */
	public final void run() {
		tickTask.activity.runOnUiThread(new HideViewRunnable(this));
	}
}
