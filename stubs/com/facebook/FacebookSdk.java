// Stands in for the Facebook SDK (FacebookSdk, by the names the app calls): a plain sign-in stand-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static boolean initialized;

	public static boolean isInitialized() {
		return initialized;
	}

	public static void sdkInitialize(Context context) {
		initialized = true;
	}
}
