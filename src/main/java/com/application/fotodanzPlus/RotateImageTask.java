package com.application.fotodanzPlus;

import android.os.AsyncTask;

import com.application.common.APNGEncoder;
import com.application.common.AnimationEncoder;
import com.application.common.AppPaths;
import com.application.common.GIFEncoder;
import com.application.common.ImageStorage;
import com.application.widgets.AnimationPlayer;

import java.io.File;

/**
 * Rotates the selected animation 90 degrees to the left: its frames, as the player holds them,
 * are written back over the album file in the file's own format, keeping its GUID. The
 * thumbnail and the GIF copies made for sharing are dropped, then the animation is reloaded.
 */
final class RotateImageTask extends AsyncTask<Void, Void, Boolean> {
	final AlbumActivity activity;
	private AnimationPlayer player;
	private String name;

	RotateImageTask(AlbumActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		player = AlbumActivity.currentPlayer;
		name = AlbumActivity.animationFiles.get(AlbumActivity.currentIndex);
		if (activity.progressDialog != null) {
			activity.progressDialog.setMessage("Rotating Animation...");
			if (!activity.progressDialog.isShowing()) {
				activity.progressDialog.show();
			}
		}
		if (player != null) {
			player.pause();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (player == null) {
			return false;
		}
		synchronized (player) {
			ImageStorage storage = player.getStorage();
			if (storage == null) {
				return false;
			}
			String path = AppPaths.albumDir + name;
			// APNGEncoder: start takes the GUID, setDelay the loop count (0 = forever) and the
			// constructor the frame delay. GIFEncoder: start takes the output path, setDelay the
			// frame delay, and finish the GUID.
			boolean apng = player.getDecoderType() == 1;
			AnimationEncoder encoder = apng ? new APNGEncoder(path, path, player.getFrameDelay()) : new GIFEncoder();
			encoder.initialize();
			encoder.start(apng ? player.getGuid() : path);
			encoder.setDelay(apng ? 0 : player.getFrameDelay());
			encoder.reset();
			int[] properties = new int[4];
			for (int i = 0; i < player.getFramesCount(); i++) {
				storage.getPropertiesRotated_90Left(i, properties);
				int[] pixels = new int[properties[2] * properties[3]];
				storage.getBufferRotated_90Left(i, pixels);
				if (!encoder.addFrame(properties[2], properties[3], pixels, properties[0], properties[1])) {
					return false;
				}
			}
			return encoder.finish(player.getGuid(), path);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		if (!result) {
			if (player != null) {
				player.play();
			}
			return;
		}
		String stem = name.substring(0, name.length() - 4);
		new File(AppPaths.thumbnailDir + name + ".jpg").delete();
		new File(AppPaths.gifDir + stem + ".gif").delete();
		new File(AppPaths.gifDir + stem + "_scaled.gif").delete();
		new File(AppPaths.workDir + stem + ".gif").delete();
		synchronized (AlbumActivity.thumbnailMap) {
			AlbumActivity.thumbnailMap.remove(AlbumActivity.currentIndex);
		}
		if (activity.galleryAdapter != null) {
			activity.galleryAdapter.notifyDataSetChanged();
		}
		new AnimationLoadTask(activity, player, AlbumActivity.currentIndex).execute(new Void[0]);
	}
}
