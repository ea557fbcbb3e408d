// Stands in for the Facebook SDK (CallbackManagerImpl, by the name the app calls).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class CallbackManagerImpl implements CallbackManager {

	/** The callback registered by the login manager. */
	public FacebookCallback<LoginResult> callback;

	/** The stand-in signs in without an activity of its own, so no result is ever its own. */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
