/*
 * Reloads the album's animation player off the UI thread with the file at a given index of
 * AlbumActivity.animationFiles. onPreExecute finds a spinner among the player's siblings and shows
 * it. doInBackground then stops the player and loads the new file while holding the player's lock.
 * onPostExecute hides the spinner, copies the player's decoder type and id into the activity and
 * clears its sharing paths.
 */
package com.application.fotodanzPlus;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.application.common.StoragePaths;
import com.application.widgets.AnimationPlayer;

/* This task is intended to do lazy animation loading */
final class AnimationLoadTask extends AsyncTask<Object, Object, Void> {
	
	final AlbumActivity activity;
	
	private AnimationPlayer player;
    private int index; 

    private ProgressBar progressBar = null;

		@Override
		protected Void doInBackground(Object... params) {	
			if (player != null) {
				if (progressBar != null) {
					progressBar.postInvalidate();
				}

				// Stopping, clearing and loading all happen under the player's own monitor, so
				// code that also locks on the player waits until the new file is loaded.
				synchronized(player) {
					player.stop();
					player.clearBaseBitmap();
					final String path = StoragePaths.animationsDir + AlbumActivity.animationFiles.get(index);
					player.load(path);
				}
			}
			return null;
		}

		public AnimationLoadTask(AlbumActivity activity, AnimationPlayer ap, int index) {
			this.activity = activity;
			this.player = ap;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {

			if (player != null) {

				ViewGroup container = (ViewGroup)player.getParent();

				for (int i=0;i<container.getChildCount();i++) {
					View child = container.getChildAt(i);
					String className = child.getClass().getSimpleName();
					// Only a child whose class is exactly ProgressBar matches; a subclass has
					// another simple name, is skipped and leaves progressBar null.
					if (className.equals("ProgressBar")) {
						progressBar = (ProgressBar)child;
						break;
					}
				}

				if (progressBar != null) {
					progressBar.setIndeterminate(true);
					progressBar.setVisibility(View.VISIBLE);
				}

				super.onPreExecute();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {

			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
				progressBar = null;
			}

			if (player != null) {
				activity.decoderType = player.getDecoderType();
				activity.animationId = player.getGuid();	
			}
			
			// Reset sharing
			activity.shareFilePath = null;
			activity.scaledGifPath = null;
		
			super.onPostExecute(result);
		}
	}
