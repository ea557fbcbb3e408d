/*
 * Runs as an AsyncTask against the album screen's shared fields. onPreExecute relabels the album's
 * progress dialog, doInBackground builds the status and posts it through the activity's twitter
 * client, and onPostExecute closes the dialog, shows the outcome and resumes the current player.
 */
package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;

import twitter4j.StatusUpdate;

/**
 * Tweets shareMessage and shortUrl with the shared animation attached, then reports the outcome
 * with a toast or infoDialog.
 */
final class TwitterPostTask extends AsyncTask<String, String, String> {

	final AlbumActivity activity;

	TwitterPostTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Sharing on Twitter...");
		}
	}

	/**
	 * "ok" means success, null failure.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			StatusUpdate status = new StatusUpdate(activity.shareMessage + " " + activity.shortUrl);
			File media = new File(activity.shareFilePath);
			// With no file at shareFilePath, the text alone is still tweeted.
			if (media.exists()) {
				status.setMedia(media);
			}
			activity.twitter.updateStatus(status);
			return "ok";
		}
		catch (Exception e) {
			// Any exception, including a missing client or a rejected update, becomes a null
			// result and so the failure dialog.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		if (result != null) {
			Toast toast = Toast.makeText(activity.getApplicationContext(), "You message is shared on Twitter!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, activity.toastYOffset);
			toast.show();
		}
		else {
			activity.infoDialog.setMessage("Twitter posting failed!");
			activity.infoDialog.show();
		}
		// Playback resumes whether or not the post succeeded.
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.play();
		}
	}
}
