// Stands in for the Facebook SDK (CallbackManagerImpl, by the name the app calls).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.t;

public class q implements com.facebook.n {

	/** The callback registered by the login manager. */
	public t callback;

	/** The stand-in signs in without an activity of its own, so no result is ever its own. */
	@Override
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
