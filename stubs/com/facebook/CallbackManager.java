// Stands in for the Facebook SDK (CallbackManager, by the name the app calls).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
