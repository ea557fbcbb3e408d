package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.View;

/**
 * The older gallery filter path: selects the filter that the gallery picked (activeFilter) and
 * renders the animation with it, then gives back the save and loop buttons.
 */
final class ApplyColorFilterTask extends AsyncTask<Void, Void, Void> {
	final PreviewActivity activity;

	ApplyColorFilterTask(PreviewActivity a) {
		activity = a;
	}

	@Override
	protected void onPreExecute() {
		activity.applyingFilter = true;
		// Ids below 8 are regular filters, the others premium ones.
		if (activity.activeFilter < 8) activity.selectedFilter.set(activity.activeFilter);
		else activity.selectedPremiumFilter.set(activity.activeFilter);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		new AnimationRenderTask(activity).execute();
		activity.saveButton.setEnabled(true);
		activity.loopButton.setVisibility(View.VISIBLE);
		PreviewActivity.clearApplyingFilter(activity);
	}
}
