// Stands in for the Facebook SDK (FacebookException, the error FacebookCallback.onError is given).
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
