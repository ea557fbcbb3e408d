package com.application.fotodanzPlus;

import android.os.AsyncTask;

/**
 * Opens the Google+ post panel. A caption from the server locks the title, as in the other
 * share panels.
 */
final class GooglePlusTask extends AsyncTask<Void, Void, Void> {
	final AlbumActivity activity;

	GooglePlusTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.openSharePanel(R.id.GooglePlus_Edt_ImgTitle, R.id.GooglePlus_Edt_Msg, activity.googlePlusLayout);
	}
}
