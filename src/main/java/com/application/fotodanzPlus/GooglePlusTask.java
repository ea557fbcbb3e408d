package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.text.method.TextKeyListener;
import android.widget.EditText;

/**
 * Opens the Google+ post panel. A caption from the server locks the title, as in the other
 * share panels.
 */
final class GooglePlusTask extends AsyncTask<Void, Void, Void> {
	final AlbumActivity activity;

	private GooglePlusTask(AlbumActivity activity) {
		this.activity = activity;
	}

	GooglePlusTask(AlbumActivity activity, byte marker) {
		this(activity);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		EditText title = (EditText)activity.findViewById(R.id.GooglePlus_Edt_ImgTitle);
		boolean locked = activity.titleLocked.get();
		title.setText(locked ? activity.shareTitle : "");
		title.setTypeface(null, locked ? 2 : 0);
		title.setTextColor(locked ? -7829368 : -16777216);
		title.setKeyListener(locked ? null : TextKeyListener.getInstance());
		title.setFocusable(!locked);
		title.setFocusableInTouchMode(!locked);
		title.setClickable(!locked);
		((EditText)activity.findViewById(R.id.GooglePlus_Edt_Msg)).setText("");
		activity.googlePlusLayout.setVisibility(0);
	}
}
