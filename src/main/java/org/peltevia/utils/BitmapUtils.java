package org.peltevia.utils;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the preview and export code.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** Finishes a rendered bitmap in place before it is handed on. */
    public static void postProcess(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.prepareToDraw();
        }
    }

    /** Null-safe recycle, skipped where HardwareUtils turns recycling off. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && !HardwareUtils.isRecycleDisabled()) {
            bitmap.recycle();
        }
    }
}
