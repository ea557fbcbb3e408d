package com.application.common;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

/**
 * Bitmap file helpers.
 */
public class BitmapUtils {

    /** Writes the bitmap as a JPEG file; returns false when it can't be written. */
    public static boolean saveAsJpeg(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (IOException e) { }
        }
    }
}
