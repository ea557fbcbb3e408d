package com.application.fotodanzPlus;

import android.content.DialogInterface;

/**
 * Resumes the shared static currentPlayer, if set, whichever dialog button was pressed.
 */
final class ResumePlayerClickListener implements DialogInterface.OnClickListener {
    final AlbumActivity activity;
    ResumePlayerClickListener(AlbumActivity a) {
        activity = a;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (AlbumActivity.currentPlayer != null) {
            AlbumActivity.currentPlayer.play();
        }
    }
}
