package com.application.fotodanzPlus;

import android.widget.Toast;

final class LightLevelToastCanceller implements Runnable {
	/**
	 * The outer class scope
	 */
	final AntiShakeTask task;
	/** The toast to cancel */
	final Toast toast;
	
	/**
	 * Constructor
	 * @param antishaketask The outer class scope
	 * @param toast The toast to cancel
	 */
	LightLevelToastCanceller(AntiShakeTask antishaketask, Toast toast) {
		task = antishaketask;
		this.toast = toast;
	}

	/**
	 * Runs 2000 ms after the warning is shown, ending it before LENGTH_LONG runs out.
	 */
	public final void run() {
		toast.cancel();
	}
}
