package com.application.fotodanzPlus;

import com.application.common.AppPaths;

import java.io.File;

/**
 * Uploads the current animation to the share server once scaling has finished, with the matching
 * .wav from the sound folder when one exists.
 */
final class UploadAnimationAction implements ScaleCallback {
    final AlbumActivity activity;
    UploadAnimationAction(AlbumActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onDone() {
        // Keeps the text before the first dot, so "clip.v2.gif" looks for "clip.wav".
        String soundName = AlbumActivity.animationFiles.get(AlbumActivity.currentIndex).split("\\.")[0].concat(".wav");
        File soundFile = new File(AppPaths.soundDir, soundName);
        if(!soundFile.exists()) {
            soundName = null;
        }

        // prefer the scaled-down copy when one was made
        String sharePath = this.activity.shareFilePath;
        // Falls back to shareFilePath when no scaled copy was made or the scaled file is gone.
        if(this.activity.scaledGifPath != null && new File(this.activity.scaledGifPath).exists()) {
            sharePath = this.activity.scaledGifPath;
        }

        try {
            this.activity.shareManager.share(this.activity.animationId, this.activity.shareTitle, sharePath, soundName == null ? null : AppPaths.soundDir + soundName);
            return;
        }
        catch(Exception e) {
            e.printStackTrace();
            // 15 is "Upload failed!"
            this.activity.showShareError(15);
            return;
        }
        catch(OutOfMemoryError e) {
            AlbumActivity.showImageTooLargeError(this.activity);
            return;
        }
    }
}
