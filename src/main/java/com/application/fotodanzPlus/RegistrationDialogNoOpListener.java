/*
 * Dialog button listener that deliberately runs no code, so the button it is attached to only
 * closes the dialog; the activity reference is kept but not used.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class RegistrationDialogNoOpListener implements DialogInterface.OnClickListener {
	
	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	RegistrationDialogNoOpListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// nothing
	}
	
}
