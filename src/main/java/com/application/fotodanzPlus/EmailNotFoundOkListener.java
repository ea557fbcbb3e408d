/*
 * OK handler for the alert shown on status 24, e-mail not found; its body is empty, so pressing it
 * only closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class EmailNotFoundOkListener implements DialogInterface.OnClickListener {
    final LoginStatusRunnable parent;
    EmailNotFoundOkListener(LoginStatusRunnable a) {
    	parent = a;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
    	 
    }
}
