package com.application.fotodanzPlus;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.widget.TextView;

import com.application.common.AppPaths;
import com.application.common.ImageManager;

/**
 * Renders a single filtered preview frame with a label drawn on it.
 * If the selection changed while rendering, it commits the new
 * selection and starts another render; otherwise it wakes any thread
 * waiting on the sync lock and clears the updating flag.
 */
final class PreviewRenderTask extends AsyncTask {
    private int[] pixels = null;
    private int width, height;
    final PreviewActivity activity;

    protected final Object doInBackground(Object[] p1) {
        return this.renderPreview();
    }

    protected final void onPostExecute(Object result) {
        // Create a bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(pixels, 0, width, 0, 0, width, height, false, null);

        // Set preview title
        TextView tv = (TextView) activity.findViewById(R.id.Preview_Lbl_FilterType);
        int pfi = activity.selectedPremiumFilter.get();

        // Check for premium filter
        if (pfi != 0 && !activity.filterEnabled[pfi]) {
            // The premium label appears only when a premium filter is selected and its
            // filterEnabled entry is false.
            tv.setText("  $$$ Premium Filter Preview\nFREE to TRY - Tap to animate...");

        } else {
            tv.setText("  Filter Preview\nTap to animate...");
        }

        Bitmap tvbm = PreviewActivity.captureViewBitmap(tv);

        // Scale the label to an eighth of the frame height, keeping its aspect ratio
        float tvlr = (float) tvbm.getWidth() / tvbm.getHeight();
        // Example: a frame height of 800 gives a 100-pixel label, and a 4:1 label becomes 400
        // wide. The label is centered horizontally with its top 250 pixels above the bottom edge.
        int labelDstH = height / 8;
        int labelDstW = (int) (tvlr * labelDstH);
        Bitmap stvbm = Bitmap.createScaledBitmap(tvbm, labelDstW, labelDstH, true);
        canvas.drawBitmap(stvbm, (canvas.getWidth() - labelDstW) / 2, canvas.getHeight() - 250, null);

        // Reclaim memory
        tvbm.recycle();
        stvbm.recycle();

        // Check if the processing has been canceled
        boolean cp = activity.processingBusy.get();

        // CancelTask sets processingBusy. While it is set, the frame is not shown and no re-render
        // is chained. getAndSet still clears the pending flag, so a cancel drops any queued
        // update.
        if (!cp) {
            if (bitmap != null) {
                // Assign the frame
                activity.animationPlayer.stop();
                activity.animationPlayer.setBaseBitmap(bitmap);
            }
        }

        // Check if we need to update again
        if (activity.wheelUpdatePending.getAndSet(false) && !cp) {
            // Commit the selections
            activity.committedFilter.set(activity.selectedFilter.get());
            activity.committedPremiumFilter.set(activity.selectedPremiumFilter.get());
            activity.committedFilterMode.set(activity.selectedFilterMode.get());
            activity.committedPremiumMode.set(activity.selectedPremiumMode.get());

            // Start another task
            PreviewRenderTask nprt = new PreviewRenderTask(activity);
            // The chained task keeps wheelUpdating true. Only the last render in a chain notifies
            // syncLock and clears the flag.
            nprt.execute();

        } else {
            synchronized (activity.syncLock) {
                activity.syncLock.notify();
            }
            activity.wheelUpdating.set(false);
        }

        // Reclaim memory
        pixels = null;
        bitmap.recycle();
    }

    /**
     * paused is set at construction, before execute, so the activity counts as being in preview
     * mode as soon as a render is queued.
     */
    public PreviewRenderTask(PreviewActivity a) {
        activity = a;
        activity.paused = true;
    }

    /**
     * Runs on the UI thread. The pixel buffer is sized from the filtered frame at refFrameIndex;
     * only the first two of the four returned values are used.
     */
    protected final void onPreExecute() {
        // Get the frame properties
        int[] l = new int[4];
        ImageManager.getFilteredFrameProperties(activity.refFrameIndex, l);
        width = l[0];
        height = l[1];

        // Allocate the pixel buffer
        pixels = new int[width * height];

        // Stop the player
        activity.animationPlayer.stop();
    }

    private Void renderPreview() {
        // wheelUpdating is set inside syncLock and cleared only in onPostExecute, after notify.
        // Threads that wait on it therefore wait through a whole chain of re-renders.
        synchronized (activity.syncLock) {
            // Set the updating flag
            activity.wheelUpdating.set(true);

            // Get the application's source directory
            String sourceDir = null;
            try {
                PackageManager pm = activity.getPackageManager();
                ApplicationInfo appinfo = pm.getApplicationInfo(activity.getPackageName(), 0);
                sourceDir = appinfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            int[] ft;

            // Check for secondary filter assignment
            int pf = activity.selectedPremiumFilter.get();

            // A premium filter, when set, goes first: pf=7 with filter 3 gives {7, 3}; pf=0 gives
            // {3}.
            if (pf == 0) {
                ft = new int[1];
                ft[0] = activity.selectedFilter.get();

            } else {
                ft = new int[2];
                ft[0] = pf;
                ft[1] = activity.selectedFilter.get();
            }

            // Generate a preview frame
            ImageManager.previewColorFilter(pixels, ft, ft.length,
                    activity.selectedFilterMode.get(), activity.selectedPremiumMode.get(), sourceDir);
        }

        return null;
    }
}
