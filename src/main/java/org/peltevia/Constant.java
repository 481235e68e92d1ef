/*
 * Shared constants. The date pattern is how NavAdapter reads the timestamp that starts each
 * preview image name, and LOCAL is fixed once, when the class loads.
 */
package org.peltevia;

import java.util.Locale;

public class Constant {
    public static final int PREVIEW_PIC_WORDS_SIZE = 10;
    public static final boolean DEBUG = false;
    public static final String SIMPLE_DATE_FORMAT = "yyyyMMddHHmmss";
    public static final byte[] END_WORD_FLAG = "EWF".getBytes();
    public static final byte[] START_WORD_FLAG = "SWF".getBytes();
    public static final float STROKE_WIDTH = 2f;
    public static final Locale LOCAL = Locale.getDefault();
}
