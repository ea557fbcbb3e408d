package com.application.fotodanzPlus;

import java.util.TimerTask;

/**
* This class implements a timer task that sets the busy flag
* and starts the next activity through the handler
*/
final class SetFlagTimerTask extends  TimerTask {
	/** The outer class scope */
	final FotoDanzActivity activity;
	
	/**
	 * Constructor
	 * @param fotodanzactivity The FotoDanzActivity instance
	 */
	private SetFlagTimerTask(FotoDanzActivity fotodanzactivity) {
		activity = fotodanzactivity;
	}

	SetFlagTimerTask(FotoDanzActivity fotodanzactivity, byte unused) {
		this(fotodanzactivity);
	}

	/*
	 *  (non-Javadoc)
	 * Sets the busy flag and posts the next step to the handler
	 */
	public final void run()
	{
        // Runs on the Timer thread. startNextActivity is posted to the handler so that it runs on
        // the handler's thread.
        activity.busy.set(true);
        activity.handler.post(new RunMainTaskRunnable(this));
	}
}
