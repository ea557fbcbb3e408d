/*
 * Button listener for the alert saying an e-mail address is already taken; OK runs no code here,
 * so the dialog simply closes.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class EmailTakenDialogListener implements DialogInterface.OnClickListener {

	final RegistrationStatusPoller poller;
	
	
	EmailTakenDialogListener(RegistrationStatusPoller context) {
		poller = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}

}
