/*
 * Wraps a plain string as a word. It has zero drawing size, draws nothing and is not rich, and its
 * span string, plain text and byte form all come straight from the string. The byte form uses the
 * platform default charset and has no type prefix, unlike HandWriteWord's.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.text.SpannableString;

import java.nio.ByteBuffer;

public class PlainTextWord implements IWord {

    private String str;

    public PlainTextWord(String str) {
        this.str = str;
    }

    public PlainTextWord(char c) {
        this.str = String.valueOf(c);
    }

    @Override
    public SpannableString toSpanString() {
        return new SpannableString(str);
    }

    @Override
    public String toPainText() {
        return str;
    }

    @Override
    public boolean isRichWord() {
        return false;
    }

    @Override
    public RichWordType getType() {
        return RichWordType.TEXTWORD;
    }

    @Override
    public int getDrawWidth() {
        return 0;
    }

    @Override
    public void draw(Canvas c) {
        //NOP
    }
    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer b = ByteBuffer.wrap(str.getBytes());
        // Leaves position at 0 and limit at capacity, so a reader gets every byte of the string.
        b.clear();
        return b;
    }

    @Override
    public int getDrawHeight() {
        return 0;
    }
}
