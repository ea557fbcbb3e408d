/*
 * Accepts file names that end in .gif or .png in any letter case. For example, "A.GIF" passes and
 * "a.jpg" does not.
 */
package com.application.fotodanzPlus;

import java.io.File;
import java.io.FilenameFilter;

public final class ImageFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        // The name is lowercased before each suffix test, which makes the match case-insensitive.
        return !name.toLowerCase().endsWith(".gif") ? name.toLowerCase().endsWith(".png") : true;
    }
}
