// Stands in for the Facebook SDK (FacebookSdk, by the names the app calls): a plain sign-in stand-in.
package com.facebook;

import android.content.Context;

public final class ab {

	private static boolean initialized;

	/** isInitialized */
	public static boolean a() {
		return initialized;
	}

	/** sdkInitialize */
	public static void a(Context context) {
		initialized = true;
	}
}
