// Stands in for the Facebook SDK (LoginResult, by the names the app calls).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken token;

	LoginResult(AccessToken token) {
		this.token = token;
	}

	public AccessToken getAccessToken() {
		return token;
	}
}
