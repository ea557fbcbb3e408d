// Stands in for the Facebook SDK (CallbackManager, by the name the app calls).
package com.facebook;

import android.content.Intent;

public interface n {

	/** onActivityResult */
	boolean a(int requestCode, int resultCode, Intent data);
}
