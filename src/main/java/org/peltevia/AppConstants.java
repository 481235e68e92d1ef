/*
 * Shared constants: the byte forms of two three-letter markers, the device default locale captured
 * once at class load, and two gray colors parsed once into ints.
 */
package org.peltevia;

import android.graphics.Color;

import java.util.Locale;

/**
 * 应用常量
 */
public final class AppConstants {
    public static final byte[]
        ewfBytes = "EWF".getBytes(),
        swfBytes = "SWF".getBytes();

    public static final Locale defaultLocale = Locale.getDefault();

    public static final int
            grayColor = Color.parseColor("#aaaaaa"),
            lightGrayColor = Color.parseColor("#EEEEEE");
}
