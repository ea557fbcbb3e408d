/*
 * Button listener for the connectivity alert raised by RegistrationStatusPoller; it keeps the
 * poller, but its click does nothing, so OK only closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class ConnectivityDialogListener implements DialogInterface.OnClickListener {
	
	// the variables
	final RegistrationStatusPoller poller;
	

	ConnectivityDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
