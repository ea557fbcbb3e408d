/*
 * Handles the validator's callbacks during launch by storing a Licensed flag in the default shared
 * preferences, then either scheduling the activity's splash task on its splash timer or handing
 * over to handleNotLicensed. Every callback does nothing once the activity is finishing.
 */
package com.application.fotodanzPlus;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class LicenseCallback implements com.google.android.a.a.m {
	/** Outer class scope */
	final FotoDanzActivity activity;

	/**
	 * Constructor
	 * @param fotodanzactivity The FotoDanzActivity instance
	 */
	private LicenseCallback(FotoDanzActivity fotodanzactivity)
	{
		activity = fotodanzactivity;
	}

	/**
	 * The byte argument is ignored; it only gives the package a constructor that delegates to the
	 * private one.
	 */
	LicenseCallback(FotoDanzActivity fotodanzactivity, byte unused)
	{
		this(fotodanzactivity);
	}

	public final void a() {
		if (!activity.isFinishing())
		{
	        SharedPreferences prefs = PreferenceManager
	        		.getDefaultSharedPreferences(fotodanzApplication.getContext());

			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("Licensed", true);
			edit.commit();
			activity.splashTimer.schedule(activity.splashTask, 200);
		}
	}

	/*
	 * (non-Javadoc)
	 * Implements flow of control during app launch when the
	 * license check does not allow access
	 * 
	 * @see com.google.android.a.a.m#a(int)
	 */
	public final void a(int i) {
		if (!activity.isFinishing())
		{
	        // Code 561 stores Licensed as false and calls handleNotLicensed, code 291 schedules
	        // the splash task after 2500 ms, and any other code does nothing.
	        if (i != 561)
	        {
	        	if (i == 291)
	        	{
			        SharedPreferences prefs = PreferenceManager
			        		.getDefaultSharedPreferences(fotodanzApplication.getContext());
	        		
	        		activity.splashTimer.schedule(activity.splashTask, 2500);
	        	}
	        }
	        else
	        {
		        SharedPreferences prefs = PreferenceManager
		        		.getDefaultSharedPreferences(fotodanzApplication.getContext());

				//Mark the app as not licensed
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("Licensed", false);
				edit.commit();

				FotoDanzActivity.handleNotLicensed(activity);
		    }
		}
	}

	public final void b() {
		if (!activity.isFinishing())
		{
			activity.splashTimer.schedule(activity.splashTask, 2500);
		}		
	}
}
