/*
 * OK handler for the recover-password notice shown on status 23; its body is empty, so pressing it
 * only closes the dialog.
 */
package com.application.fotodanzPlus;

import android.content.DialogInterface;

final class RecoverPasswordOkListener implements DialogInterface.OnClickListener {
    final LoginStatusRunnable parent;
    RecoverPasswordOkListener(LoginStatusRunnable a) {
    	parent = a;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
    	 
    }
}
