/*
 * Checks the registration API's status each time it runs. While the status is 2 it asks the
 * activity's handler to run progressTimeoutRunnable again after 100 ms. Otherwise it hides the
 * progress dialog and acts on the result: status 1 sets RESULT_OK and finishes the activity, and
 * 3, 4, 5, 6, 23, 24, and 7 or 8 each show an alert whose OK listener receives this poller. Any
 * other status only hides the progress dialog.
 */
package com.application.fotodanzPlus;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * This class is responsible to handle several tasks or this activity.
 * When the progress dialog is hidden, this will handle the error messages
 * and will close the activity too when it has finished with the registration process. 
 */
final class RegistrationStatusPoller implements Runnable {

	final UserRegistrationActivity registrationActivity;
	
	
	RegistrationStatusPoller(UserRegistrationActivity context) {
		registrationActivity = context;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// status 2: still busy, poll again later
		if(registrationActivity.registrationApi.getStatus() == 2) {
			// This posts the activity's progressTimeoutRunnable, not this object, so polling goes
			// on only while that field points to a runnable that repeats this check.
			registrationActivity.handler.postDelayed(registrationActivity.progressTimeoutRunnable, 100);
		} else {
			// stop the progress dialog
			registrationActivity.progressDialog.hide();
			// check
			if(registrationActivity.registrationApi.getStatus() == 1) {
				// send the OK result
				registrationActivity.setResult(Activity.RESULT_OK);
				// setResult is called before finish so the calling activity receives RESULT_OK; no
				// other status closes the activity.
				registrationActivity.finish();
			} else if (registrationActivity.registrationApi.getStatus() == 3) {
				// Each failure alert leaves the registration activity open behind it; the listener
				// classes take this poller but run no code on OK.
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("This e-mail address is already taken")
				    .setPositiveButton(R.string.alert_dialog_ok, new EmailTakenDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 4){
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Wrong e-mail address")
				    .setPositiveButton(R.string.alert_dialog_ok, new WrongEmailDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 5){
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Wrong password")
				    .setPositiveButton(R.string.alert_dialog_ok, new WrongPasswordDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 6){
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Invalid password")
					.setMessage("Passwords must conform to the password strength requirements configured for the default provider")
				    .setPositiveButton(R.string.alert_dialog_ok, new InvalidPasswordDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 23){
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Recover Password")
					.setMessage("We'll send an e-mail to the provided email address, to help you recover your account")
				    .setPositiveButton(R.string.alert_dialog_ok, new RecoverPasswordDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 24){
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Recover Password")
					.setMessage("E-mail address not found in our database")
				    .setPositiveButton(R.string.alert_dialog_ok, new EmailNotFoundDialogListener(this))
					.create();
				dialog.show();
			} else if(registrationActivity.registrationApi.getStatus() == 8 ||
					  registrationActivity.registrationApi.getStatus() == 7) {
				// Statuses 7 and 8 share this one connectivity alert, with the alert icon instead
				// of the info icon.
				AlertDialog dialog = new AlertDialog.Builder(registrationActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Connectivity")
					.setMessage("Connection error or no connectivity!")
				    .setPositiveButton(R.string.alert_dialog_ok, new ConnectivityDialogListener(this))
					.create();
				dialog.show();
			} 
		}
		
	}

}
