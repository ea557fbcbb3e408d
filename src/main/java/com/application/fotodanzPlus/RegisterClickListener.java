/*
 * Sends a click on its view to the registration activity's onRegisterClick, which does the work;
 * this class keeps only that reference.
 */
package com.application.fotodanzPlus;

import android.view.View;

final class RegisterClickListener implements View.OnClickListener {
	
	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	RegisterClickListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		registrationActivity.onRegisterClick();
	}

}
