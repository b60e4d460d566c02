/*
 * Stand-in for the APICloud app engine's helpers (com.uzmap.pkg.uzkit.UZUtility), which are not
 * served here: dp to pixels on the device's density, and a local picture file as a Bitmap.
 */
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UZUtility {

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** null when the path is empty or the file is not a picture. */
    public static Bitmap getLocalImage(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        return new java.io.File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
    }
}
