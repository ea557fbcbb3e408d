/*
 * Forwards a click on its view to the registration activity's twitterAuthentication method; this
 * class holds only that reference.
 */
package com.application.fotodanzPlus;

import android.view.View;

final class TwitterAuthClickListener implements View.OnClickListener {

	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	TwitterAuthClickListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		registrationActivity.twitterAuthentication();
	}

}
