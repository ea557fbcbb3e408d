package com.application.fotodanzPlus;

import android.view.View;

/** Shows the share selector once the GIF to share is ready. */
final class ShowViewCallback implements ScaleCallback {
	final AlbumActivity activity;

	ShowViewCallback(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDone() {
		activity.shareSelectorLayout.setVisibility(View.VISIBLE);
	}
}
