package com.application.fotodanzPlus;

import android.os.AsyncTask;

import com.application.common.AppPaths;
import com.application.common.ImageManager;

import java.io.File;

/**
 * Scales the GIF to share (shareFilePath) down into scaledGifPath until the file holds at most
 * maxSize bytes, then runs the callback. A GIF that can't be made small enough shows the
 * "too large" error.
 */
final class ScaleGifTask extends AsyncTask<Void, Void, Boolean> {
	final AlbumActivity activity;
	private final int maxSize;
	private final ScaleCallback callback;

	ScaleGifTask(AlbumActivity activity, int maxSize, ScaleCallback callback) {
		this.activity = activity;
		this.maxSize = maxSize;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// Only the generic share names the scaled copy; the others get the same name here.
		if (activity.scaledGifPath == null) {
			StringBuilder path = new StringBuilder(AppPaths.gifDir + AlbumActivity.animationFiles.get(AlbumActivity.currentIndex));
			path.replace(path.length() - 4, path.length(), "_scaled.gif");
			activity.scaledGifPath = path.toString();
		}
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Scaling Animation...");
			if (!activity.progressDialog.isShowing()) {
				activity.progressDialog.show();
			}
		}
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.pause();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File scaled = new File(activity.scaledGifPath);
		long size = new File(activity.shareFilePath).length();
		int scale = 100;
		try {
			// Each pass scales the original by a percentage whose square (the pixel count)
			// follows the bytes still over the limit.
			while (size > maxSize && scale > 1) {
				scale = Math.min(scale - 1, (int)(scale * Math.sqrt((double)maxSize / size)));
				if (ImageManager.scaleAnimation(activity.shareFilePath, activity.scaledGifPath, scale) == null) {
					return false;
				}
				size = scaled.length();
			}
		} catch (OutOfMemoryError e) {
			return false;
		}
		return size <= maxSize;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		if (AlbumActivity.currentPlayer != null) {
			AlbumActivity.currentPlayer.play();
		}
		if (result) {
			callback.onDone();
		} else {
			AlbumActivity.showImageTooLargeError(activity);
		}
	}
}
