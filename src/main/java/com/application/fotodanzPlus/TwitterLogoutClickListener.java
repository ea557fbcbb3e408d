/*
 * Dialog button listener that runs the album activity's doTwitterLogOut for any button it is
 * attached to.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class TwitterLogoutClickListener implements DialogInterface.OnClickListener {

	final AlbumActivity albumActivity;
	
	TwitterLogoutClickListener(AlbumActivity act) {
		albumActivity = act;
	}

	// execute twitter logout
	@Override
    public final void onClick(DialogInterface dialog, int i) {
		albumActivity.doTwitterLogOut();
    }

}
