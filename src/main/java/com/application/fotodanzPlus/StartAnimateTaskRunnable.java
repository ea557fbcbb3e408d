package com.application.fotodanzPlus;

final class StartAnimateTaskRunnable implements Runnable {
	/**
	 * The outer class scope
	 */
	final AntiShakeTask task;
	
	/**
	 * Constructor
	 * @param antishaketask The outer class scope
	 */
	StartAnimateTaskRunnable(AntiShakeTask antishaketask) {
		task = antishaketask;
	}

	public final void run() {
		// A new task is made every time, because an AsyncTask can execute only once.
		new AnimateEditTask(task.activity).execute(new Void[0]);
	}
}
