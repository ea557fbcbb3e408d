// Stands in for the Facebook SDK (LoginManager, by the names the app calls): a plain sign-in whose log-in
// succeeds at once with the permissions asked for.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.internal.q;
import com.facebook.n;
import com.facebook.t;

import java.util.Collection;

public class ad {

	private static final ad instance = new ad();

	private q callbackManager;

	/** getInstance */
	public static ad b() {
		return instance;
	}

	/** registerCallback */
	public void a(n manager, t callback) {
		callbackManager = (q) manager;
		callbackManager.callback = callback;
	}

	/** logInWithPublishPermissions */
	public void b(Activity activity, Collection<String> permissions) {
		AccessToken token = new AccessToken(permissions);
		AccessToken.a(token);
		if (callbackManager != null && callbackManager.callback != null) {
			callbackManager.callback.a(new ak(token));
		}
	}
}
