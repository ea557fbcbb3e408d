/*
 * Button listener for the alert saying an e-mail address was not found; it holds the poller, and
 * its empty click leaves only the dialog's own dismissal.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class EmailNotFoundDialogListener implements DialogInterface.OnClickListener {

	// the variables
	final RegistrationStatusPoller poller;
	

	EmailNotFoundDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}

	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
