/*
 * Converts density-independent pixels to pixels: 10 dp at density 2.0 gives 20 px.
 */
package org.peltevia.utils;

import android.content.Context;

public final class DimenUtils {
    public static final float dpToPx(Context context, float size) {
        return size * context.getResources().getDisplayMetrics().density;
    }
}
