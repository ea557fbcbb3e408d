package com.application.common;

import java.io.File;

import android.content.Context;

/**
 * Small helpers for sizes and cached image files.
 */
public class ImageUtils {

    /** Converts density independent pixels to pixels of the display. */
    public static int dpToPx(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Deletes the files in the app's cache folder. */
    public static void clearCache() {
        File[] files = new File(AppPaths.cacheDir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) f.delete();
        }
    }
}
