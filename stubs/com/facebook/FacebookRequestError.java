// Stands in for the Facebook SDK (FacebookRequestError, by the names the app calls).
package com.facebook;

public class FacebookRequestError {

	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
