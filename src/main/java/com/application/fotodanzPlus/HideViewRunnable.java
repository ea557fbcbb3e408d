package com.application.fotodanzPlus;

import android.view.View;

/**
 * Hides the record chronometer once UiHideScheduler has posted it to the UI thread.
 */
final class HideViewRunnable implements Runnable {
	/**
	 * Outer class scope
	 */
	final UiHideScheduler scheduler;
	
	HideViewRunnable(UiHideScheduler uihidescheduler) {
		scheduler = uihidescheduler;
	}

	/**
	 * INVISIBLE keeps the chronometer's layout space, unlike GONE, so nearby views do not shift.
	 */
	public final void run() {
		scheduler.tickTask.activity.recordChronometer.setVisibility(View.INVISIBLE);
	}
}
