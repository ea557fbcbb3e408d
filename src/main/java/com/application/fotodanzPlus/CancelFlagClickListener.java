package com.application.fotodanzPlus;

import android.content.DialogInterface;

/*
* This class implements a click listener that clears the
* cancel flag of the edit activity, also when its dialog is cancelled
*/
final class CancelFlagClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
	/** 
	 * The outer class scope
	 */
	final EditActivity activity;
	
	/**
	 * Constructor
	 * @param editactivity The outer class scope
	 */
	CancelFlagClickListener(EditActivity editactivity) {
		activity = editactivity;
	}

	/**
	 * Clears the flag so later tasks no longer treat the edit as canceled. The button index is
	 * ignored.
	 */
	public final void onClick(DialogInterface dialogInterface, int i) {
		activity.m_bCanceled = false;
	}

	/**
	 * A dialog dismissed by Back or a touch outside clears the flag as No does.
	 */
	public final void onCancel(DialogInterface dialogInterface) {
		onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
	}

}
