/*
 * Builds an e-mail share intent for the album's GIF once ScaleGifTask or send() calls onDone, and
 * opens a chooser for it.
 */
package com.application.fotodanzPlus;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.io.File;

/**
 * Sends the GIF to share by e-mail, the scaled-down copy when one was made.
 */
final class EmailShareTask implements ScaleCallback {
	final AlbumActivity activity;

	EmailShareTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDone() {
		String path = activity.shareFilePath;
		// scaledGifPath can be set while its file is absent, for instance when no scaling was
		// needed, so the original shareFilePath is sent then.
		if (activity.scaledGifPath != null && new File(activity.scaledGifPath).exists()) {
			path = activity.scaledGifPath;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/gif");
		intent.putExtra(Intent.EXTRA_SUBJECT, "my fotodanz");
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br>Captured by fotodanz www.animated-photo.example<br>Get it FREE at Google play " + activity.playStoreUrl));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(Intent.createChooser(intent, "send fotodanz by e-mail"));
	}
}
