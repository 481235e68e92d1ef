/*
 * Holds one handwritten word: its colour, the sampled stroke points, a recorded Picture with its
 * drawing size, and an optional span string for text views. draw replays the Picture, and
 * toByteBuffer packs the type value, colour, picture size and each point array into one buffer for
 * saving. GestureParseTask fills these fields through the setters.
 */
package org.peltevia.handwrite.richword;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.SpannableString;

import java.nio.ByteBuffer;
import java.util.List;

import org.peltevia.handwrite.file.DataTypeConversion;

public class HandWriteWord implements IWord {
    private RichWordType type = RichWordType.HANDWRITEWORD;
    private int color;
    private List<float[]> pathPoints;
    private SpannableString spanStr;
    private Picture pic;
    private int drawWidth;
    private int drawHeight;

    public HandWriteWord(int color) {
        this.color = color;
    }

    @Override
    public String toPainText() {
        // spanStr stays null for words parsed below NORMAL; such a word adds no text.
        return spanStr == null ? "" : spanStr.toString();
    }

    @Override
    public boolean isRichWord() {
        return true;
    }

    @Override
    public RichWordType getType() {
        return type;
    }

    @Override
    public SpannableString toSpanString() {
        // Returns null when no span string was set; RichWordHelper.getSpanStr skips such words.
        return spanStr;
    }

    public SpannableString getSpanStr() {
        return spanStr;
    }

    public void setSpanStr(SpannableString spanStr) {
        this.spanStr = spanStr;
    }

    public Picture getPic() {
        return pic;
    }

    public void setPic(Picture pic) {
        this.pic = pic;
    }

    @Override
    public int getDrawWidth() {
        return drawWidth;
    }

    public void setDrawWidth(int drawWidth) {
        this.drawWidth = drawWidth;
    }

    @Override
    public int getDrawHeight() {
        return drawHeight;
    }

    public void setDrawHeight(int drawHeight) {
        this.drawHeight = drawHeight;
    }

    @Override
    public void draw(Canvas c) {
        // pic must have been set before this is called.
        c.drawPicture(pic);
    }

    /**
     * Layout: type bytes, then colour, picture width and picture height as ints, then for each
     * point array an int length prefix followed by its data.
     */
    @Override
    public ByteBuffer toByteBuffer() {
        byte[] bType = type.val().getBytes();
        int size = 0;
        for (float[] ps : pathPoints) {
            size += ps.length;
        }
        // Reserves 4 bytes per array for its length prefix and 4 per float; for example, arrays of
        // 6 and 4 floats need (2 + 10) * 4 = 48 bytes.
        ByteBuffer bPoints = ByteBuffer.allocate((pathPoints.size() + size) * 4);
        for (float[] ps : pathPoints) {
            ByteBuffer singlePath = DataTypeConversion.floats2ByteBuffer(ps);
            bPoints.putInt(singlePath.capacity());
            bPoints.put(singlePath);
        }
        // Flipped so that the put below copies from the start up to the last byte written.
        bPoints.flip();
        // 12 covers the three ints for colour, width and height.
        int totalSize = bType.length + 12 + bPoints.capacity();
        ByteBuffer result = ByteBuffer.allocate(totalSize);
        result.put(bType);
        result.putInt(color);
        // Picture reports the size it was recorded at, which GestureParseTask sets to drawWidth
        // and drawHeight.
        result.putInt(pic.getWidth());
        result.putInt(pic.getHeight());
        result.put(bPoints);
        // Flipped so that readers start at the type bytes.
        result.flip();
        return result;
    }

    public void setPoints(List<float[]> pathPoints) {
        this.pathPoints = pathPoints;
    }

    public List<float[]> getPoints() {
        return pathPoints;
    }
}
