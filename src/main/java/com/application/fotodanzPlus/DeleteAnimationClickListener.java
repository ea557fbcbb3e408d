package com.application.fotodanzPlus;

import android.content.DialogInterface;

/** YES of the delete confirmation: deletes the selected animation. */
final class DeleteAnimationClickListener implements DialogInterface.OnClickListener {
    final AlbumActivity activity;
    DeleteAnimationClickListener(AlbumActivity a) {
        activity = a;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlbumActivity.deleteCurrentAnimation(activity);
    }
}
