package com.application.fotodanzPlus;

import android.view.View;
import android.widget.AdapterView;

/**
 * Calls syncAccount on the registration activity each time a spinner item is selected. The
 * position and id are not passed on, and clearing the selection does nothing.
 */
final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

	// the variables
	final UserRegistrationActivity registrationActivity;
	
	
	SpinnerSelectionListener(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		registrationActivity.syncAccount();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public final void onNothingSelected(AdapterView parent) {
		// nothing to do
	}

}
