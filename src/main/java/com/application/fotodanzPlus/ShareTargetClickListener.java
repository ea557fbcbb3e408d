/*
 * Handles a pick in the share chooser. It aims the share intent at the chosen app, sends the file
 * directly when it fits that target's size limit or scales it first with ScaleGifTask, then closes
 * the chooser.
 */
package com.application.fotodanzPlus;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.application.common.AppPaths;

import java.io.File;

final class ShareTargetClickListener implements AdapterView.OnItemClickListener {
    final AlbumActivity activity;
    final ChooserAdapter adapter;
    final Dialog dialog;
    ShareTargetClickListener(AlbumActivity activity, ChooserAdapter adapter, Dialog dialog) {
        super();
        this.activity = activity;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tapped row is highlighted with a fixed color.
        view.setBackgroundColor(-12882696);
        ActivityInfo activityInfo = this.adapter.getItem(position).activityInfo;
        // The component is built from the chosen app's package and activity name, so the intent
        // goes straight to that activity.
        ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        this.activity.shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any flags the intent already had, rather than adding to them.
        this.activity.shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        this.activity.shareIntent.setComponent(component);
        String path = this.activity.shareFilePath;
        // The size in bytes is cast to int. Files of up to about 2 GB fit.
        int fileSize = (int)new File(path).length();
        // files above the target's size limit are scaled down first
        int sizeLimit = 4194304;
        // The default limit is 4194304 bytes (4 MiB). Targets whose package name contains the
        // checked string get 2097152 bytes (2 MiB).
        if(!component.getPackageName().contains("tumblr")) {
            if(fileSize > sizeLimit) {
                // For example, a 5 MB file is scaled, and ShareFileAction sends it once scaling
                // finishes.
                new ScaleGifTask(this.activity, sizeLimit, new ShareFileAction(this.activity)).execute(new Void[0]);
            }
            else {
                this.activity.shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                this.activity.startActivity(this.activity.shareIntent);
            }
        }
        else {
            sizeLimit = 2097152;
            if(fileSize > sizeLimit) {
                new ScaleGifTask(this.activity, sizeLimit, new ShareFileAction(this.activity)).execute(new Void[0]);
            }
            else {
                this.activity.shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                this.activity.startActivity(this.activity.shareIntent);
            }
        }

        // The chooser is dismissed in both cases, even while scaling still runs.
        this.dialog.dismiss();
    }
}
