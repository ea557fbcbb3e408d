/*
 * LicenseTimerTask posts this to the activity's handler. It creates the callback and the validator
 * on the activity, starts the check, and logs any exception the setup throws.
 */
package com.application.fotodanzPlus;

import android.provider.Settings;
import android.util.Log;

import com.google.android.a.a.a_2;

final class LicenseCheckerRunnable implements Runnable {
	/**
	 * Outer class scope
	 */
	final LicenseTimerTask timerTask;
		
	LicenseCheckerRunnable(LicenseTimerTask licensetimertask) {
		timerTask = licensetimertask;
	}

	public final void run() {
		// The device's android_id, with the activity's salt and package name, feeds the a_2 object
		// built below.
		String s = Settings.Secure.getString(timerTask.activity.getContentResolver(), "android_id");
		timerTask.activity.policy = new LicenseCallback(timerTask.activity, (byte) 0);
		try
		{
			timerTask.activity.validator = new com.google.android.a.a.i(timerTask.activity.context, 
					new com.google.android.a.a.t(timerTask.activity.context, new a_2(timerTask.activity.salt,
							timerTask.activity.getPackageName(), s)), 
					"YOUR_BASE64_LICENSE_PUBLIC_KEY");
			timerTask.activity.validator.a(timerTask.activity.policy);
		}
		catch (Exception ex)
		{
			Log.e("License", ex.getMessage());
		}
	}
}
