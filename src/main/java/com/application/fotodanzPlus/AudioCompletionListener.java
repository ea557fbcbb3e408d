/*
 * Resets the album's audio player when a clip finishes and clears the shared audioPlaying flag, so
 * other album code sees that playback has ended.
 */
package com.application.fotodanzPlus;

import android.media.MediaPlayer;

final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

	// the variables
	final AlbumActivity albumActivity;
	
	
	AudioCompletionListener(AlbumActivity context) {
		albumActivity = context;
	}
	
	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public final void onCompletion(MediaPlayer mp) {
		// reset media player
		if (albumActivity.audioPlayer != null) {
			// stop then reset returns the player to its idle state so a new source can be set;
			// with no player only the flag changes.
			albumActivity.audioPlayer.stop();
			albumActivity.audioPlayer.reset();
		}
		// mark playback as finished
		albumActivity.audioPlaying.set(false);
	}

}
