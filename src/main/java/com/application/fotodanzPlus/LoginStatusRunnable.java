/*
 * Decides what the login screen does once a request settles: each status read from the activity's
 * loginManager maps to finishing, one alert, or nothing at all for codes outside the handled set.
 * The repost goes through activity.progressRunnable rather than this object, so polling continues
 * only while that field holds a runnable of this kind. The activity must have its loginManager,
 * progressDialog, handler and progressRunnable set before the first post.
 */
package com.application.fotodanzPlus;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Polls the login manager's status. While the request is pending
 * (status 2) it re-posts itself every 100 ms; otherwise it hides the
 * progress dialog and either finishes with RESULT_OK (status 1) or
 * shows an alert matching the status code.
 */
final class LoginStatusRunnable implements Runnable {
    /**
     * Read on every run for its login manager, progress dialog and handler, and used as the
     * context of every alert.
     */
    final UserLoginActivity activity;

    /**
     * Each alert's OK listener receives this runnable as its parent.
     */
    LoginStatusRunnable(UserLoginActivity a) {
        activity = a;
    }

    /**
     * getStatus is called again for every comparison instead of being read once, so the branch
     * chain relies on the status staying fixed once it has left 2.
     */
    public final void run() {
        // Status 2 means the request is still pending. Any other value ends polling and hides the
        // progress dialog, even for a code that matches no branch, such as 0 or 9, which then
        // shows nothing.
        if (activity.loginManager.getStatus() != 2) {

            // Hide the progress dialog
            activity.progressDialog.hide();

            // Status 1 is success. RESULT_OK is set before finish so that the caller receives it
            // when the activity closes.
            if (activity.loginManager.getStatus() == 1) {
                // Finish and return to caller
                activity.setResult(Activity.RESULT_OK);
                // On every other handled code the activity stays open, and the alert's empty OK
                // listener leaves it as it was, so another attempt can follow. Codes 7 and 8 share
                // the one connectivity alert.
                activity.finish();

            } else if (activity.loginManager.getStatus() == 3) {
                // Show appropriate notices
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("This e-mail address is already taken")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new EmailTakenOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 4) {
                // Show appropriate notices
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Wrong e-mail address")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new WrongEmailOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 5) {
                // Show appropriate notices
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Wrong password")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new WrongPasswordOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 6) {
                // Show appropriate notices
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Invalid password")
                        .setMessage("Passwords must conform to the password strength requirements configured for the default provider")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new InvalidPasswordOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 23) {
                // Show an information message
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Recover Password")
                        .setMessage("We'll send an e-mail to the provided email address, to help you recover your account")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new RecoverPasswordOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 24) {
                // Show an information message
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Recover Password")
                        .setMessage("E-mail address not found in our database")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new EmailNotFoundOkListener(this))
                        .create().show();

            } else if (activity.loginManager.getStatus() == 8
                    || activity.loginManager.getStatus() == 7) {
                // Show an information message
                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Connectivity")
                        .setMessage("Connection error or no connectivity!")
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new ConnectivityOkListener(this))
                        .create().show();
            }

        } else {
            // Schedule another check
            activity.handler.postDelayed(activity.progressRunnable, 100);
        }
    }
}
