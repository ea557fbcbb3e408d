package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.text.method.TextKeyListener;
import android.widget.EditText;

/**
 * Runs once the user is signed in to Facebook: builds the post form and shows the Facebook panel.
 */
final class FacebookUserTask extends AsyncTask<Void, Void, Void> {

	final AlbumActivity activity;

	private FacebookUserTask(AlbumActivity activity) {
		this.activity = activity;
	}

	/**
	 * The byte argument is never read and only selects this constructor.
	 */
	FacebookUserTask(AlbumActivity activity, byte unused) {
		this(activity);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		EditText titleEdit = (EditText) activity.findViewById(R.id.Facebook_Edt_ImgTitle);
		// A locked title shows shareTitle read-only in gray italic, as the other share panels do.
		if (activity.titleLocked.get()) {
			titleEdit.setText(activity.shareTitle);
			titleEdit.setTypeface(null, 2);
			titleEdit.setTextColor(-7829368);
			titleEdit.setKeyListener(null);
			titleEdit.setFocusable(false);
			titleEdit.setFocusableInTouchMode(false);
			titleEdit.setClickable(false);
		}
		else {
			titleEdit.setText("");
			titleEdit.setTypeface(null, 0);
			titleEdit.setTextColor(-16777216);
			titleEdit.setKeyListener(TextKeyListener.getInstance());
			titleEdit.setFocusable(true);
			titleEdit.setFocusableInTouchMode(true);
			titleEdit.setClickable(true);
		}
		((EditText) activity.findViewById(R.id.Facebook_Edt_PostMsg)).setText("");
		activity.facebookLayout.setVisibility(0);
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}
}
