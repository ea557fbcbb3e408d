package com.application.fotodanzPlus;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.application.common.ImageManager;

/**
 * Saves the rendered animation, releases the image data, returns to
 * the album screen and broadcasts that the edit activity should finish.
 */
final class SaveTask extends AsyncTask {
    final PreviewActivity activity;

    /**
     * Runs off the UI thread. ImageManager.destroy follows the save, so nothing may use
     * ImageManager after this task runs.
     */
    protected final Object doInBackground(Object[] p1) {
        // Save the animation
        PreviewActivity.moveToOutputFolder(activity);

        // Reclaim the memory
        ImageManager.destroy();

        return null;
    }

    protected final void onPostExecute(Object result) {
        // Go to the main screen
        Intent navIntent = new Intent();
        navIntent.setClass(activity.context, AlbumActivity.class);
        // CLEAR_TOP returns to an existing AlbumActivity and drops the activities above it from
        // the stack.
        navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(navIntent);

        // Send a local finish broadcast
        Intent finishIntent = new Intent("com.application.fotodanz.FINISH_EDIT_ACTIVITY");
        // The broadcast goes through LocalBroadcastManager, so only receivers inside this app get
        // it.
        LocalBroadcastManager.getInstance(activity.context).sendBroadcast(finishIntent);

        // Release the activity
        activity.finish();
    }

    protected final void onPreExecute() {
        Toast toast = Toast.makeText(activity.context, "Saving fotodanz...", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    SaveTask(PreviewActivity pa) {
        activity = pa;
    }
}
