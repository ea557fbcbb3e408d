package com.application.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;

import com.application.listener.HelpDialogListener;

/**
 * Shows a help text in a dialog and tells its listener when the dialog closes.
 */
public class HelpDialog implements DialogInterface.OnDismissListener {

    private HelpDialogListener listener;

    public void setListener(HelpDialogListener aListener) {
        listener = aListener;
    }

    /**
     * Shows the help text of the string resource (HTML allowed).
     * @param yOffset vertical offset of the dialog, in dp
     */
    public void show(Activity activity, int helpRes, int yOffset) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(activity.getString(helpRes)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(this);
        Window window = dialog.getWindow();
        if (yOffset != 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = ImageUtils.dpToPx(yOffset, activity);
            window.setAttributes(params);
        }
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) listener.onComplete();
    }
}
