package org.peltevia.utils;

import android.os.Build;

/**
 * API-level checks, one method a check.
 */
public final class HardwareUtils {

    private HardwareUtils() {
    }

    /** AsyncTask.executeOnExecutor and View.setLayerType: API 11. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /** Looper.quitSafely: API 18. */
    public static boolean isSafeQuitSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Layer types start at API 8 (by reflection) and API 11 (directly). */
    public static boolean skipLayerTypeSetup() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /** Bitmaps are recycled by hand on every API level. */
    public static boolean isRecycleDisabled() {
        return false;
    }
}
