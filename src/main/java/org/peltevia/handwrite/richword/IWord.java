/*
 * Defines what every word offers: whether it is rich content, its type, drawing size and drawing,
 * a byte form for saving, and span and plain-text forms.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.text.SpannableString;

import java.nio.ByteBuffer;

public interface IWord {
    boolean isRichWord();

    RichWordType getType();

    int getDrawWidth();

    int getDrawHeight();

    void draw(Canvas c);

    /**
     * 将对象转化为 Buffer 便于写入文件
     */
    ByteBuffer toByteBuffer();

    SpannableString toSpanString();

    String toPainText();
}
