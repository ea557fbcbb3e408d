// Stands in for the Facebook SDK (FacebookCallback, by the names the app calls).
package com.facebook;

public interface t {

	/** onSuccess, with the log-in result */
	void a(Object result);

	/** onError */
	void a();

	/** onCancel */
	void b();
}
