package com.application.fotodanzPlus;

import java.util.TimerTask;

/**
* This class implements a timer task that starts the license
* check through the handler
*/
final class LicenseTimerTask extends  TimerTask {
	/** The outer class scope */
	final FotoDanzActivity activity;
	
	/**
	 * Constructor
	 * @param fotodanzactivity The outer class instance
	 */
	private LicenseTimerTask(FotoDanzActivity fotodanzactivity) {
		activity = fotodanzactivity;
	}

	LicenseTimerTask(FotoDanzActivity fotodanzactivity, byte unused) {
		this(fotodanzactivity);
	}
	
	/*
	 *  (non-Javadoc)
	 * Posts the license check to the handler
	 */
	public final void run()
	{
        // Runs on the Timer thread and posts the check so that it runs on the handler's thread.
        activity.handler.post(new LicenseCheckerRunnable(this));
	}
}
