// Stands in for the Facebook SDK (LoginManager, by the names the app calls): a plain sign-in whose log-in
// succeeds at once with the permissions asked for.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager instance = new LoginManager();

	private CallbackManagerImpl callbackManager;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		callbackManager = (CallbackManagerImpl) manager;
		callbackManager.callback = callback;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		AccessToken token = new AccessToken(permissions);
		AccessToken.setCurrentAccessToken(token);
		if (callbackManager != null && callbackManager.callback != null) {
			callbackManager.callback.onSuccess(new LoginResult(token));
		}
	}
}
