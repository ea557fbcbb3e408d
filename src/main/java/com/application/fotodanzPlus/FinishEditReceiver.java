/*
 * Finishes the edit activity it was built with in response to a broadcast whose action passes the
 * check against the finish-edit action string; other broadcasts change nothing.
 */
package com.application.fotodanzPlus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishEditReceiver extends BroadcastReceiver
{
	/**
	 * The outer class scope
	 */
	final EditActivity activity;

	FinishEditReceiver(EditActivity editActivity)
	{
		activity = editActivity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if (intent.getAction() == "com.application.fotodanz.FINISH_EDIT_ACTIVITY")
			activity.finish();
	}
}
