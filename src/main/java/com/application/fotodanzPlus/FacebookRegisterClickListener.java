/*
 * Forwards a click on its view to the registration activity's facebookRegistration method; all the
 * work happens there, and this class holds only the activity reference.
 */
package com.application.fotodanzPlus;

import android.view.View;

final class FacebookRegisterClickListener implements View.OnClickListener {
	
	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	FacebookRegisterClickListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		registrationActivity.facebookRegistration();
	}
	

}
