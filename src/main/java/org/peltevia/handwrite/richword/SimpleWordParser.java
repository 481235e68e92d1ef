/*
 * Rebuilds word objects from their byte form. The first two bytes are read as a RichWordType code,
 * which picks the word class to build. A handwritten word goes on to carry a header of colour,
 * width and height, then length-prefixed strokes, which are both kept as point arrays and recorded
 * into a Picture. getSymbolWord shares one instance each of the break-line and space words, while
 * parseWord builds a new one each time it decodes them.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.text.SpannableString;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.handwrite.file.DataTypeConversion;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.handwrite.parser.AParseTask;
import org.peltevia.handwrite.utils.ParseUtil;
import org.peltevia.handwrite.utils.PathUtil;

public class SimpleWordParser {

    private static IWord BREAK_LINE_WORD; // 常量换行
    private static IWord SPACE_WORD;

    /**
     * Each symbol word is created on first request and then reused. Types other than BREAKLINE and
     * SPACE fall through the switch and give null.
     */
    public static final IWord getSymbolWord(RichWordType type) {
        IWord word = null;
        switch (type) {
            case BREAKLINE: {
                if (BREAK_LINE_WORD == null) {
                    BREAK_LINE_WORD = new BreakLineWord();
                }
                word = BREAK_LINE_WORD;
                break;
            }
            case SPACE: {
                if (SPACE_WORD == null) {
                    SPACE_WORD = new SpaceWord();
                }
                word = SPACE_WORD;
                break;
            }
        }
        return word;
    }

    // 解析词
    public final static IWord parseWord(byte[] data, AParseTask.Level parseLevel) {
        // The whole array is parsed from position zero, so data must begin with the two-byte type
        // code.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        ((Buffer) buffer).clear();

        byte[] type = new byte[2];
        buffer.get(type);
        // The two bytes are decoded with the platform charset, which for the ASCII codes such as
        // "A1" gives the matching two-character string.
        RichWordType wordType = RichWordType.parse(new String(type));
        IWord result = null;
        switch (wordType) {
            case TEXTWORD: {
                result = new PlainTextWord("");
                break;
            }
            // 手写词：颜色、宽、高，之后是各笔画的点数据
            case HANDWRITEWORD: {
                // ByteBuffer reads big-endian by default, so the header takes bytes 2 to 13 and
                // stroke data starts at offset 14.
                int color = buffer.getInt();
                int width = buffer.getInt();
                int height = buffer.getInt();
                HandWriteWord tmpWord = new HandWriteWord(color);
                Picture pic = new Picture();
                Canvas c = pic.beginRecording(width, height);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);

                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);

                List<float[]> points = new ArrayList<>();
                // Strokes are read back to back until the buffer's end. Each is a 4-byte count of
                // the bytes that follow, for example a prefix of 32 followed by 32 bytes of
                // coordinates. Those bytes are converted to floats, drawn as one smoothed path and
                // kept as one entry in points.
                while (buffer.position() < buffer.capacity()) {
                    int size = buffer.getInt(); // 此处是字节数，所以要换算
                    // A negative count, or one larger than what is left, stops parsing before the
                    // array is allocated, so a truncated stroke is never half-read.
                    if (size < 0 || size > buffer.remaining()) {
                        throw new BufferUnderflowException();
                    }
                    byte[] pBytes = new byte[size];
                    buffer.get(pBytes);
                    float[] singleStroke = DataTypeConversion.bytes2Floats(pBytes);
                    c.drawPath(PathUtil.pointsToPath(singleStroke), paint);
                    points.add(singleStroke);
                }

                pic.endRecording();
                tmpWord.setPoints(points);
                tmpWord.setPic(pic);
                tmpWord.setDrawWidth(width);
                tmpWord.setDrawHeight(height);

                // 获得图片的span对象
                if (parseLevel.val() >= AParseTask.Level.NORMAL.val()) {
                    // 图片
                    PictureDrawable drawable = new PictureDrawable(pic);
                    // The drawable is sized to the recorded width and height so the span takes the
                    // same space as the Picture.
                    drawable.setBounds(0, 0, width, height);
                    SpannableString ss = ParseUtil.getSpannableString(AGestureParseTask.SpanStrType.P, drawable, null, null);
                    tmpWord.setSpanStr(ss);
                }
                result = tmpWord;
                break;
            }

            case BREAKLINE: {
                result = new BreakLineWord();
                break;
            }
            case SPACE: {
                result = new SpaceWord();
                break;
            }
        }
        return result;
    }
}
