package com.application.fotodanzPlus;

final class RunMainTaskRunnable implements Runnable {
	/** The outer class scope */
	final SetFlagTimerTask timerTask;
	
	/** Constructor
	 * @param setflagtimertask The SetFlagTimerTask instance
	 */
	RunMainTaskRunnable(SetFlagTimerTask setflagtimertask) {
		timerTask = setflagtimertask;
	}

	/**
	 * Runs on the handler's thread after SetFlagTimerTask has set busy.
	 */
	public final void run() {
		timerTask.activity.startNextActivity();
	}
}
