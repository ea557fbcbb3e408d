/*
 * Button listener for the wrong-e-mail alert from RegistrationStatusPoller; its click runs no
 * code, so OK just closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class WrongEmailDialogListener implements DialogInterface.OnClickListener {
	
	// the variables
	final RegistrationStatusPoller poller;
	
	
	WrongEmailDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
