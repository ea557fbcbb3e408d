// Stands in for the Facebook SDK (LoginResult, by the names the app calls).
package com.facebook.login;

import com.facebook.AccessToken;

public class ak {

	private final AccessToken token;

	ak(AccessToken token) {
		this.token = token;
	}

	/** getAccessToken */
	public AccessToken a() {
		return token;
	}
}
