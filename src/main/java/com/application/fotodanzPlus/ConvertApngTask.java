/*
 * Runs ImageManager.convertAPNGtoGIF in the background while the progress dialog shows. Afterwards
 * it dismisses the dialog and, on success only, records the source path as the activity's share
 * path and calls the callback.
 */
package com.application.fotodanzPlus;

import android.os.AsyncTask;

import com.application.common.ImageManager;

final class ConvertApngTask extends AsyncTask<Object, Boolean, Boolean> {

	final AlbumActivity activity;

	String outputPath = null;
	String inputPath = null;
	
	ScaleCallback callback = null;

	@Override
	protected Boolean doInBackground(Object... params) {
		// The destination path is passed first and the source second, the reverse of the
		// constructor's order.
		return ImageManager.convertAPNGtoGIF(outputPath, inputPath);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		
		if (result) {
			activity.shareFilePath = inputPath;
		}

		if (callback != null && result) {
			callback.onDone();
		}
		
		super.onPostExecute(result);
	}

	public ConvertApngTask(AlbumActivity activity, String fromPath, String toPath, ScaleCallback listener) {

		this.activity = activity;

		this.outputPath = toPath;
		this.inputPath = fromPath;

		this.callback = listener;
	}

	@Override
	protected void onPreExecute() {
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Converting APNG to GIF...");

			if (!activity.progressDialog.isShowing()) {
				activity.progressDialog.show();
			}
		}
	}
}
