/*
 * Creates writing items. getSharedElement hands out one lazily built instance each for line breaks
 * and spaces. parseElement decodes a single serialized item whose first two bytes give its type. A
 * plain handwritten word is read as its colour, width and height followed by its strokes. The
 * stroke points are scaled to lineHeight and recorded into a Picture, and at a render speed of
 * NORMAL or above a text span is also built. The A4, A5 and A6 variants read a length-prefixed
 * block and pass it to that item's own parse.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.text.SpannableString;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.export.HandwriteFileIo;
import org.peltevia.handwrite.export.SmoothPath;
import org.peltevia.handwrite.io.FloatBufferUtils;
import org.peltevia.handwrite.render.BaseRenderer;
import org.peltevia.handwrite.render.RenderThread;

/**
 * 书写元素的创建工厂
 */
public final class ElementFactory {

    /**
     * Built on first request and then returned to every caller.
     */
    private static WriteItem spaceElement, breakLineElement;

    /**
     * 根据类型返回共享的缓存元素
     */
    public static final WriteItem getSharedElement(ItemType itemType) {
        // Types other than BREAKLINE and SPACE return null.
        WriteItem element = null;
        switch (itemType) {
            case BREAKLINE:
                if (breakLineElement == null) {
                    breakLineElement = new BreakLineItem();
                }
                element = breakLineElement;
                break;
            case SPACE:
                if (spaceElement == null) {
                    spaceElement = new SpaceElement();
                }
                element = spaceElement;
                break;
        }
        return element;
    }

    @SuppressWarnings("unchecked")
    public static WriteItem parseElement(byte[] writeBytes, RenderThread.RenderSpeed renderSpeed, Float lineHeight) {
        WriteItem element = null;
        Matrix matrix = new Matrix();
        ByteBuffer buffer = ByteBuffer.wrap(writeBytes);
        byte[] tempByte;
        ((Buffer) buffer).clear();

        // 读取前两个byte判断
        tempByte = new byte[2];
        buffer.get(tempByte);
        // The type code is the first two bytes, turned into a String with the platform charset.
        ItemType itemType = ItemType.fromCode(new String(tempByte));

        // Types without a case here return null.
        switch (itemType) {
            case BREAKLINE:
                element = new BreakLineItem();
                break;
            case SPACE:
                element = new SpaceElement();
                break;
            case TEXTWORD:
                // Created with empty text; any bytes after the type code are not read.
                element = new TextWordItem("");
                break;
            case HANDWRITEWORD:
                // ByteBuffer reads big-endian by default. The layout is the type code, then
                // colour, width and height as four-byte ints, then the strokes.
                int color = buffer.getInt();
                int width = buffer.getInt();
                int height = buffer.getInt();
                element = new HandwriteWordItem(color);

                float ratio = 1;
                // The word is scaled so its height matches lineHeight: height 200 with lineHeight
                // 50 gives ratio 0.25. A lineHeight of 0 or less keeps the stored size.
                if (lineHeight > 0) {
                    ratio = lineHeight / height;
                }

                // Truncated: width 401 at ratio 0.25 gives 100.25, which becomes 100.
                int drawWidth = Float.valueOf(width * ratio).intValue();
                int drawHeight = Float.valueOf(height * ratio).intValue();
                Picture picture = new Picture();
                Canvas c = picture.beginRecording(drawWidth, drawHeight);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(AnotherWriter.oneDpRef);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path;

                List<float[]> strokes = new ArrayList<>();
                matrix.reset();
                matrix.setScale(ratio, ratio);

                path = new Path();
                float[] floats;

                // Each stroke is a four-byte length followed by that many bytes of floats,
                // repeated until the end of the array. A negative length or one past the end
                // ends the word with the strokes read so far.
                while (buffer.position() < buffer.capacity()) {
                    int length = buffer.getInt();
                    if (length < 0 || length > buffer.remaining()) {
                        break;
                    }
                    tempByte = new byte[length];
                    buffer.get(tempByte);
                    floats = FloatBufferUtils.bytesToFloats(tempByte);

                    float[] scaleFloats = new float[floats.length];
                    // mapPoints reads the floats as x,y pairs and writes the scaled copy into
                    // scaleFloats.
                    matrix.mapPoints(scaleFloats, floats);
                    path.addPath(SmoothPath.toSmoothPath(scaleFloats));

                    // The stored strokes stay unscaled, and originalWidth and originalHeight keep
                    // the stored size. Only the Picture and the width and height fields use the
                    // scaled values.
                    strokes.add(floats);
                }
                // All strokes are joined into one path and drawn once with the round-capped paint.
                c.drawPath(path, paint);
                picture.endRecording();
                ((HandwriteWordItem) element).strokes = strokes;
                ((HandwriteWordItem) element).picture = picture;
                ((HandwriteWordItem) element).width = drawWidth;
                ((HandwriteWordItem) element).height = drawHeight;
                ((HandwriteWordItem) element).originalWidth = width;
                ((HandwriteWordItem) element).originalHeight = height;

                // The span is built only when renderSpeed's value is at least NORMAL's; otherwise
                // text stays unset.
                if (renderSpeed.value >= RenderThread.RenderSpeed.NORMAL.value) {
                    PictureDrawable drawable = new PictureDrawable(picture);
                    drawable.setBounds(0, 0, drawWidth, drawHeight);
                    SpannableString spannableString = HandwriteFileIo.buildNameSpan(BaseRenderer.StrokeSize.SMALL, drawable, null);
                    ((HandwriteWordItem) element).text = spannableString;
                }
                break;
            case HANDWRITEWORD_A5:
                element = new HandwriteWordA5Item();
                // The A5, A4 and A6 payloads are a four-byte length followed by that many bytes.
                // Only the A4 parse also receives lineHeight.
                byte[] a5Byte = new byte[buffer.getInt()];
                buffer.get(a5Byte);
                ((HandwriteWordA5Item) element).parse(a5Byte);
                break;
            case HANDWRITEWORD_A4:
                element = new HandwriteWordA4Item();
                byte[] a4Byte = new byte[buffer.getInt()];
                buffer.get(a4Byte);
                ((HandwriteWordA4Item) element).parse(a4Byte, lineHeight);
                break;
            case HANDWRITEWORD_A6:
                element = new HandwriteWordA6Item();
                byte[] a6Byte = new byte[buffer.getInt()];
                buffer.get(a6Byte);
                ((HandwriteWordA6Item) element).parse(a6Byte);
                break;
        }

        return element;
    }
}
