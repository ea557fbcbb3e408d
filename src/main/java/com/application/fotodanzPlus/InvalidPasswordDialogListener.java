/*
 * Button listener for the invalid-password alert shown by RegistrationStatusPoller; its click does
 * nothing, so pressing OK just closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class InvalidPasswordDialogListener implements DialogInterface.OnClickListener {
	
	// the variables
	final RegistrationStatusPoller poller;
	
	
	InvalidPasswordDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
