/*
 * Empty OK handler for the connectivity alert that LoginStatusRunnable shows on status 7 or 8;
 * pressing it only closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class ConnectivityOkListener implements DialogInterface.OnClickListener {
	final LoginStatusRunnable parent;
	ConnectivityOkListener(LoginStatusRunnable a) {
		parent = a;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
	    
	}
}
