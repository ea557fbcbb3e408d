package com.application.fotodanzPlus;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.application.common.AppPaths;

/**
 * Cancels the current preview render. If a render is in flight it
 * marks processing as busy, shows a "Canceling..." dialog and waits
 * for the render to finish; then it reverts the selections and
 * restarts the player.
 */
final class CancelTask extends AsyncTask {
	final PreviewActivity activity;
	private ProgressDialog progressDialog = null;

	/**
	 * The dialog and processingBusy are set only if a render is running at construction. Otherwise
	 * onPostExecute reverts and replays at once, with no dialog.
	 */
	public CancelTask(PreviewActivity pa) {
		activity = pa;
		if (activity.wheelUpdating.get()) {
			activity.processingBusy.set(true);
			progressDialog = new ProgressDialog(pa);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Canceling...");
		}
	}

	@Override
	protected final void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		if (activity.wheelUpdating.get()) {
			// Wait for the operation to finish
			while (activity.wheelUpdating.get()) ;
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Revert the selections
		activity.resetWheelSelection();

		// Restart the player
		activity.animationPlayer.load(AppPaths.animationDir + activity.currentFileName);

		// The dialog may be null when no render was running. processingBusy is reset even when
		// this task never set it.
		if (progressDialog != null) progressDialog.dismiss();

		// Reset the process
		activity.processingBusy.set(false);
	}
}
