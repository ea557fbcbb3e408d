package com.application.fotodanzPlus;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.application.common.AppPaths;
import com.application.common.ImageManager;
import com.application.common.MotionRegion;
import com.application.common.PlayMode;

import java.io.File;
import java.util.UUID;

/**
 * Renders the full animation with the selected filters in the
 * background, behind a progress dialog, then either saves it or
 * starts the player on the new file.
 */
final class AnimationRenderTask extends AsyncTask {
    final PreviewActivity activity;
    private ProgressDialog progressDialog;

    protected final Object doInBackground(Object[] p1) {
        return this.renderFrames();
    }

    protected final void onPostExecute(Object result) {
        // paused is cleared before either branch. When saving, SaveTask takes over; otherwise the
        // new file replaces the running playback.
        activity.paused = false;

        if (activity.saving) {
            // Save the fotodanz
            new SaveTask(activity).execute();

        } else {
            // Start the player
            activity.animationPlayer.stop();
            activity.animationPlayer.load(AppPaths.animationDir + activity.currentFileName);
        }
        progressDialog.dismiss();
    }

    /**
     * Copies the selected filters and modes into the current* fields at construction, before the
     * task is executed.
     */
    public AnimationRenderTask(PreviewActivity a) {
        activity = a;
        progressDialog = new ProgressDialog(a);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Only forward mode shows "Animating"; yo-yo and reverse both show "Resequencing".
        if (activity.animationMode == PlayMode.MODE_FORWARD) progressDialog.setMessage("Animating... Almost there...");
        else progressDialog.setMessage("Resequencing...");
        
        // Initialize the filter variables
        activity.currentFilter = activity.selectedFilter.get();
        activity.currentPremiumFilter = activity.selectedPremiumFilter.get();
        activity.currentFilterMode = activity.selectedFilterMode.get();
        activity.currentPremiumMode = activity.selectedPremiumMode.get();
    }

    protected final void onPreExecute() {
        progressDialog.show();
    }

    private Void renderFrames() {
        // Wait for a running preview render to finish
        if (activity.wheelUpdating.get()) while (activity.wheelUpdating.get()) ;

        // PreviewRenderTask renders under the same syncLock, so a preview render and an animation
        // render never overlap.
        synchronized (activity.syncLock) {
            // Allocate a random file name
            UUID fuuid = UUID.randomUUID();
            // Each render gets a fresh UUID name. The previous file is deleted and currentFileName
            // is switched before generation starts.
            String fileName = fuuid.toString();
            String filePath = AppPaths.animationDir + fileName;

            // Get the version name
            String versionName = fotodanzApplication.getVersionName();

            // Delete the existing file
            if (activity.currentFileName != null && activity.currentFileName != "edit") {
                File f = new File(AppPaths.animationDir + activity.currentFileName);
                if (f.exists() && f.isFile()) {
                    f.delete();
                }
            }
            activity.currentFileName = fileName;
            
            // Get the application's source directory
            String sourceDir = null;
            try {
                PackageManager pm = activity.getPackageManager();
                ApplicationInfo appinfo = pm.getApplicationInfo(activity.getPackageName(), 0);
                // sourceDir stays null if the package lookup fails, and is passed on unchanged.
                sourceDir = appinfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            int[] ft;

            // Check for filter assignments
            int ff = activity.selectedFilter.get();
            int pf = activity.selectedPremiumFilter.get();
            // Zero means no filter in a slot. ff=3, pf=0 gives {3}; ff=0, pf=7 gives {7}; ff=3,
            // pf=7 gives {7, 3}, premium first. Both zero gives {0}.
            if (ff == 0 || pf == 0) {
                ft = new int[1];
                if (pf != 0) ft[0] = pf;
                else ft[0] = ff;

            } else {
                ft = new int[2];
                ft[0] = pf;
                ft[1] = ff;
            }

            // Build the motion regions from the selection points
            MotionRegion[] allregions = new MotionRegion[activity.selectionAreaCount];
            // selectionPointsX and selectionPointsY must each hold at least selectionAreaCount
            // entries.
            for (int i = 0; i < activity.selectionAreaCount; i++) {
                MotionRegion mr = new MotionRegion();
                mr.dataX = activity.selectionPointsX.get(i);
                mr.dataY = activity.selectionPointsY.get(i);
                allregions[i] = mr;
            }

            // Generate the fotodanz
            // The preview is rendered forward and the player loops it in the chosen mode; a save
            // renders in that mode. mi is the PlayMode ordinal, so reordering the PlayMode
            // constants changes the value passed here.
            int mi = activity.saving ? activity.animationMode.ordinal() : PlayMode.MODE_FORWARD.ordinal();
            ImageManager.generateAnimation(filePath, fileName, versionName, sourceDir, ft, ft.length,
                    activity.selectedFilterMode.get(), activity.selectedPremiumMode.get(),
                    allregions, mi,
                    activity.frameDelay,
                    activity.fullFrame,
                    activity.viewsReady);
        }
        return null;
    }
}
