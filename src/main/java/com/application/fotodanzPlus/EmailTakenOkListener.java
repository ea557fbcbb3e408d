package com.application.fotodanzPlus;

import android.content.DialogInterface;

/**
 * OK-button listener for the "e-mail address already taken" alert;
 * does nothing beyond letting the dialog close.
 */
final class EmailTakenOkListener implements DialogInterface.OnClickListener {
    final LoginStatusRunnable parent;
    EmailTakenOkListener(LoginStatusRunnable a) {
        parent = a;
    }
    /**
     * Empty on purpose. The AlertDialog dismisses itself after the OK button is handled.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
    	 
    }
}
