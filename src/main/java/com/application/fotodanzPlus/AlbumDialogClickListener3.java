package com.application.fotodanzPlus;

import android.content.DialogInterface;

/** YES of the delete confirmation: deletes the selected animation. */
final class AlbumDialogClickListener3 implements DialogInterface.OnClickListener {
    final AlbumActivity activity;
    AlbumDialogClickListener3(AlbumActivity a) {
        activity = a;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlbumActivity.deleteCurrentAnimation(activity);
    }
}
