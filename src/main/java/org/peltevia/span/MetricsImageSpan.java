package org.peltevia.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span that can use a fixed FontMetricsInt for placing the drawable, instead of the metrics
 * the layout passes in; with one set, the layout's metrics are left as they are when sizing.
 */
public class MetricsImageSpan extends ImageSpan {
    private static final String TAG = MetricsImageSpan.class.getSimpleName();
    private FontMetricsInt fontMetrics;

    public MetricsImageSpan(Drawable drawable, FontMetricsInt fontMetrics) {
        super(drawable, ALIGN_BASELINE);
        this.fontMetrics = fontMetrics;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Shifts the drawable up by fontMetrics.bottom: with bottom 100 and fontMetrics.bottom 12,
        // it is drawn as if the line ended at 88.
        int drawBottom = fontMetrics != null ? bottom - fontMetrics.bottom : bottom;
        super.draw(canvas, text, start, end, x, top, y, drawBottom, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm) {
        // super.getSize fills in whichever metrics object it gets with the drawable's size. With
        // fontMetrics set it gets none, so neither the fixed metrics draw uses nor the layout's fm
        // change.
        FontMetricsInt sizeMetrics = fontMetrics != null ? null : fm;
        return super.getSize(paint, text, start, end, sizeMetrics);
    }
}
