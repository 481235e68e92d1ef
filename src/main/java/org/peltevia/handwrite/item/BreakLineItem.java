/*
 * Builds a small filled grey arrow shape once in the constructor and replays it on each draw; its
 * BREAKLINE type is what makes LineLayout start a new line at this item.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.nio.ByteBuffer;

import org.peltevia.AnotherWriter;

public final class BreakLineItem implements WriteItem {
    /**
     * Width and height are both a third of fortyDp, so the marker fills a square box; getWidth and
     * getHeight truncate them to ints.
     */
    private Float width = AnotherWriter.fortyDp/3;
    private Float height = AnotherWriter.fortyDp/3;
    private RectF bounds = new RectF(0, 0, width, height);
    // 画笔
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path path;

    public BreakLineItem(){
        paint.setColor(Color.parseColor("#DEDEDE"));
        paint.setStyle(Paint.Style.FILL);

        path = new Path();
        path.moveTo(0.8f, 2);
        path.lineTo(2.3f, 0.5f);
        path.lineTo(2.3f, 1.5f);
        path.lineTo(3.5f, 1.5f);
        path.quadTo(4.5f, 1.5f, 4.5f, 2.5f);
        path.lineTo(4.5f, 4);
        path.quadTo(3.75f, 4.5f, 3.5f, 4);
        path.lineTo(3.5f, 3);
        path.quadTo(3.5f, 2.5f, 3.0f, 2.5f);
        path.lineTo(2.3f, 2.5f);
        path.lineTo(2.3f, 3.5f);
        path.close();

        RectF r = new RectF();
        path.computeBounds(r, true);

        Matrix m = new Matrix();
        // CENTER scales the arrow's own bounds uniformly into the square and centres it, so the
        // shape keeps its aspect ratio.
        m.setRectToRect(r, bounds, Matrix.ScaleToFit.CENTER);
        // Flipping y about the origin mirrors the shape vertically and moves it into negative y,
        // so it is drawn above the canvas's current origin rather than below it.
        m.postScale(1, -1);
        path.transform(m);
    }

    @Override
    public final ItemType getType() {
        return ItemType.BREAKLINE;
    }

    @Override
    public final void draw(Canvas cvs) {
        cvs.drawPath(path, paint);
    }

    @Override
    public final ByteBuffer toBytes() {
        // Serializes as the type code bytes only, with no body; clear leaves the position at 0 and
        // the limit at the code length.
        ByteBuffer src = ByteBuffer.wrap(ItemType.BREAKLINE.code.getBytes());
        src.clear();
        return src;
    }

    @Override
    public final int getWidth() {
        return width.intValue();
    }

    @Override
    public final int getRatio() {
        return 1;
    }

    @Override
    public final int getHeight() {
        return height.intValue();
    }

}
