package com.application.fotodanzPlus;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.application.common.AppPaths;

/**
 * Starts either the preview render (paused mode) or the animation
 * render, then finishes the preview screen's setup.
 */
final class PreviewLoadTask extends AsyncTask {
    final PreviewActivity activity;

    PreviewLoadTask(PreviewActivity a) {
        activity = a;
    }

    /**
     * Only launches a render task and returns null at once. The render runs on its own, so
     * onPostExecute may run before it completes. The render tasks are created and started on the
     * UI thread, since their constructors and onPreExecute touch the dialog, the player and the
     * view.
     */
    protected final Object doInBackground(Object[] p1) {
        activity.runOnUiThread(() -> {
            // Start the preview render task
            if (activity.paused) {
                new PreviewRenderTask(activity).execute();

            } else {
                // Start animation rendering
                new AnimationRenderTask(activity).execute();
            }
        });
        return null;
    }

    protected final void onPostExecute(Object result) {
        Bitmap bm = (Bitmap) result;

        PreviewActivity.finishLoading(activity);

        // Prepare the filter panel
        if (activity.selectedIndex >= 5) {
            // The filter settings button is only ever enabled here, never disabled, once
            // selectedIndex reaches 5.
            activity.filterSettingsButton.setEnabled(true);
        }

        // paused selects the single preview frame path. Otherwise the file named currentFileName
        // in the animation directory is played.
        if (activity.paused) {
            // Update the player and its contents
            if (bm != null) {
                // Assign the frame
                activity.animationPlayer.stop();
                activity.animationPlayer.setBaseBitmap(bm);
            }

            // The same selectedIndex threshold of 5 chooses between the commit branch and the
            // revert branch.
            if (activity.selectedIndex >= 5) {
                // Enable the preview buttons
                PreviewActivity.setFilterButtonsEnabled(activity, true);

                // Check if anything needs to be done
                if (!PreviewActivity.filtersApplied && !activity.effectApplied) {
                    // Commit the filter selection
                    PreviewActivity.commitFilterSelection(activity);

                    // Show the animation guide, as needed
                    if (activity.filterChanged) {
                        PreviewActivity.setFlagged();
                    }

                    // Show a help toast
                    Toast ntt = Toast.makeText(activity.getApplicationContext(),
                            "Click filter button again\nto generate animation!",
                            Toast.LENGTH_LONG);
                    // toastOffsetY shifts the help toast down from the top edge.
                    ntt.setGravity(Gravity.TOP, 0, activity.toastOffsetY);
                    ntt.show();

                    // Show the control panel, as needed
                    if (activity.helpShown) activity.showFilterSettings();
                }
            } else {
                // Disable the preview buttons
                PreviewActivity.setFilterButtonsEnabled(activity, false);

                // Check if anything needs to be done
                if (!PreviewActivity.filtersApplied && !activity.filterChanged) {
                    // Revert the filter selection
                    activity.resetWheelSelection();

                    // Show the animation guide, as needed
                    if (activity.effectApplied) {
                        PreviewActivity.setFlagged();
                    }

                    // Show a help toast
                    Toast ntt = Toast.makeText(activity.getApplicationContext(),
                            "Click filter button again\nto generate animation!",
                            Toast.LENGTH_LONG);
                    ntt.setGravity(Gravity.TOP, 0, activity.toastOffsetY);
                    ntt.show();
                }
            }

        } else {
            // Get the labels out of the way
            activity.hideFilterLabels();

            // Enable the save button
            activity.saveButton.setEnabled(true);

            // Show the loop button
            activity.loopButton.setVisibility(View.VISIBLE);

            // Start the player
            activity.animationPlayer.load(AppPaths.animationDir + activity.currentFileName);
        }
    }
}
