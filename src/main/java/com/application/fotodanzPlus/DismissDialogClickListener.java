package com.application.fotodanzPlus;

import android.content.DialogInterface;

/** NO of the delete confirmation: only closes the dialog. */
final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    final AlbumActivity activity;
    DismissDialogClickListener(AlbumActivity a) {
        activity = a;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
