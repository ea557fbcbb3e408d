package com.application.fotodanzPlus;

import android.view.View;

/**
 * Hides the audio player once UiHideScheduler has posted it to the UI thread.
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
	 * INVISIBLE keeps the player's layout space, unlike GONE, so nearby views do not shift.
	 */
	public final void run() {
		scheduler.tickTask.activity.audioPlayer.setVisibility(View.INVISIBLE);
	}
}
