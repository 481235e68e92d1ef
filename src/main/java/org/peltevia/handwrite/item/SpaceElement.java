/*
 * An invisible gap between words. It is a third of fortyDp wide and fortyDp high, is drawn with a
 * transparent paint, and reports a ratio of 1. It is serialized as its type code alone, which
 * matches ElementFactory reading nothing more for SPACE.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.peltevia.AnotherWriter;

/**
 * 字之间的空格
 */
public final class SpaceElement implements WriteItem {

    private RectF bounds;
    private Paint paint;
    /**
     * Read from AnotherWriter when each instance is built. A fortyDp of 120 gives a gap of 40 by
     * 120.
     */
    private Float width = AnotherWriter.fortyDp / 3f;
    private Float height = AnotherWriter.fortyDp;

    public SpaceElement() {
        bounds = new RectF(0, 0, width, height);
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
    }

    @Override
    public final ItemType getType() {
        return ItemType.SPACE;
    }

    @Override
    public final void draw(Canvas canvas) {
        // The transparent colour leaves the canvas unchanged; only the bounds give the gap its
        // size.
        canvas.drawRect(bounds, paint);
    }

    @Override
    public final ByteBuffer toBytes() {
        // No payload follows the code, so the buffer holds exactly the bytes ElementFactory checks
        // for the type.
        ByteBuffer out = ByteBuffer.wrap(ItemType.SPACE.code.getBytes());
        ((Buffer) out).clear();
        return out;
    }

    @Override
    public final int getWidth() {
        // Truncated, so 40.33 is reported as 40.
        return width.intValue();
    }

    @Override
    public final int getHeight() {
        return height.intValue();
    }

    @Override
    public final int getRatio() {
        return 1;
    }
}
