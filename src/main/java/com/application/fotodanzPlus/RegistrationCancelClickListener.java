/*
 * Passes a click on its view to the registration activity's onCancelClick, which decides what
 * cancelling does.
 */
package com.application.fotodanzPlus;

import android.view.View;

final class RegistrationCancelClickListener implements View.OnClickListener {

	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	RegistrationCancelClickListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		registrationActivity.onCancelClick();
	}

}
