package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class FinishActivityClickListener implements DialogInterface.OnClickListener {
	/** 
	 * The outer class scope
	 */
	final FotoDanzActivity activity;
	
	/**
	 * Constructor
	 * @param fotodanzactivity The FotoDanzActivity instance to finish
	 */
	FinishActivityClickListener(FotoDanzActivity fotodanzactivity) {
		activity = fotodanzactivity;
	}
	/**
	 * Any button finishes the activity, because the index is not checked.
	 */
	public final void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }
}
