package com.application.fotodanzPlus;

import android.os.AsyncTask;

/**
 * Runs once the user is signed in to Facebook: builds the post form and shows the Facebook panel.
 */
final class FacebookUserTask extends AsyncTask<Void, Void, Void> {

	final AlbumActivity activity;

	FacebookUserTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.openSharePanel(R.id.Facebook_Edt_ImgTitle, R.id.Facebook_Edt_PostMsg, activity.facebookLayout);
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}
}
