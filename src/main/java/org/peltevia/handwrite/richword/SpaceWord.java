/*
 * Models a blank word that takes up a square of fortyDp on each side but shows nothing. It draws a
 * rectangle with transparent paint, gives empty text and an empty span, and writes only its
 * two-byte type code. This matches parseWord, which reads the code and builds a new SpaceWord.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableString;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.peltevia.AnotherWriter;

/**
 * 空格词
 */
public class SpaceWord implements IWord {
    private Float drawWidth = AnotherWriter.fortyDp;
    /**
     * The rect is built from drawWidth at field initialisation, which works because drawWidth is
     * declared and assigned first.
     */
    private RectF rect = new RectF(0, 0, drawWidth, drawWidth);
    private Paint paint;

    public SpaceWord() {
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
    }

    @Override
    public SpannableString toSpanString() {
        return new SpannableString("");
    }

    @Override
    public ByteBuffer toByteBuffer() {
        // The buffer holds the code bytes alone, with no size data, since the size always comes
        // from fortyDp.
        ByteBuffer b = ByteBuffer.wrap(RichWordType.SPACE.val().getBytes());
        ((Buffer) b).clear();
        return b;
    }

    @Override
    public String toPainText() {
        return "";
    }

    @Override
    public boolean isRichWord() {
        return true;
    }

    @Override
    public RichWordType getType() {
        return RichWordType.SPACE;
    }

    @Override
    public int getDrawWidth() {
        return drawWidth.intValue();
    }

    @Override
    public void draw(Canvas c) {
        c.drawRect(rect, paint);
    }

    @Override
    public int getDrawHeight() {
        return drawWidth.intValue();
    }
}
