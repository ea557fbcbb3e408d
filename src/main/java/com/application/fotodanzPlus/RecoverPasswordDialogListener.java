/*
 * Button listener for the password-recovery alert; it keeps the poller, and since its click is
 * empty, OK only closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class RecoverPasswordDialogListener implements DialogInterface.OnClickListener {

	// the variables
	final RegistrationStatusPoller poller;
	

	RecoverPasswordDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
