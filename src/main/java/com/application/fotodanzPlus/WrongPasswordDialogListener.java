/*
 * Button listener for the wrong-password alert from RegistrationStatusPoller; it keeps the poller,
 * and its empty click leaves the dialog to close itself.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class WrongPasswordDialogListener implements DialogInterface.OnClickListener {
	
	// the variables
	final RegistrationStatusPoller poller;
	
	
	WrongPasswordDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
