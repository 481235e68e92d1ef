/*
 * Marks a line break among the words. It has zero size, draws nothing and gives an empty span
 * string, and RichWordHelper's layout starts a new line whenever it meets this type. Its byte form
 * is just the bytes of the type's value, and its plain text is the type's name.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.text.SpannableString;

import java.nio.ByteBuffer;

public class BreakLineWord implements IWord {

    public BreakLineWord() {
        super();
    }


    @Override
    public RichWordType getType() {
        return RichWordType.BREAKLINE;
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer b = ByteBuffer.wrap(RichWordType.BREAKLINE.val().getBytes());
        // Leaves position at 0 and limit at capacity, so a reader gets the whole value.
        b.clear();
        return b;
    }

    @Override
    public String toPainText() {
        return RichWordType.BREAKLINE.name();
    }

    @Override
    public boolean isRichWord() {
        return true;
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
    public int getDrawHeight() {
        return 0;
    }

    @Override
    public SpannableString toSpanString() {
        return new SpannableString("");
    }
}
