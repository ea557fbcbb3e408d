// Stands in for the Facebook SDK (FacebookCallback, by the names the app calls).
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
