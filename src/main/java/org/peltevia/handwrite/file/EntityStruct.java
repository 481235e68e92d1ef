/*
 * Reads and writes one handwriting entity as a byte block framed by "SE" and "EE". Between the
 * markers it holds a version, a stored size, a valid flag, a position, width, height, stroke
 * width, a color, and then one length-prefixed float run for each stroke. fillByteBuffer parses
 * that layout into the fields. getByteBuffer writes the same fields back in the same order.
 * getByteLength sizes the block and refreshes biSize, and getByteBuffer calls it before writing.
 */
package org.peltevia.handwrite.file;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 格式使用说明：
 *格式解释：以2个字符代表不同的部分。 SE/EE 表示数据开始/结束，SI/EI 表示行引数据开始/结束，NP 表示下一笔起始点。
 */
public class EntityStruct implements IDataStruct {
    private static final String TAG = EntityStruct.class.getSimpleName();

    /**
     * These two-byte markers frame every serialized entity, and fillByteBuffer rejects input that
     * does not begin with the first and end with the second.
     */
    public static final byte[] startEntity = "SE".getBytes(ENCODE);
    public static final byte[] endEntity = "EE".getBytes(ENCODE);

    private short version = 0;
    /**
     * Written as read, but getByteLength overwrites it with the computed block size, so a
     * serialized entity always carries its own current length.
     */
    private int biSize = 0;

    private boolean valid = false;
    private int position = 0;
    private float width = 0;
    private float height = 0;
    private float strokeWidth = 0;
    private int color = 0;
    /**
     * Filled only by fillByteBuffer with each stroke's byte count; getByteBuffer derives the
     * lengths from xyCoords instead.
     */
    private List<Integer> len = new ArrayList<>();
    /**
     * Each float array holds one stroke's coordinates.
     */
    private List<float[]> xyCoords = new ArrayList<>();

    @Override
    public void fillByteBuffer(byte[] bytes) {
        // Arrays.copyOf pads with zeros when the input is shorter than the marker, so short input
        // fails this test instead of throwing here.
        if (!(bytes != null
                && Arrays.equals(startEntity, Arrays.copyOf(bytes, startEntity.length))
                && Arrays.equals(endEntity, Arrays.copyOfRange(bytes,
                bytes.length - endEntity.length, bytes.length)))) {
            // On the error path, biSize is read only to enrich the message; it stays -1 if the
            // buffer is too short to reach it.
            int errorBiSize = -1;
            try {
                ByteBuffer bb = ByteBuffer.wrap(bytes);
                bb.position(startEntity.length);
                bb.getShort();
                errorBiSize = bb.getInt();
            } catch (Exception e) {
            }
            throw new IllegalArgumentException(
                    String.format(
                            "It's not an valid %s! bytes length %d, biSize %d",
                            TAG,
                            bytes.length,
                            errorBiSize));
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.position(startEntity.length);

        // These reads must follow the exact order of the puts in getByteBuffer, because there are
        // no field tags.
        this.version = bb.getShort();
        this.biSize = bb.getInt();
        // Any nonzero byte counts as valid.
        this.valid = bb.get() == 0 ? false : true;
        this.position = bb.getInt();
        this.width = bb.getFloat();
        this.height = bb.getFloat();
        this.strokeWidth = bb.getFloat();
        this.color = bb.getInt();

        byte[] end = new byte[endEntity.length];
        // Each pass peeks at two bytes: "EE" ends the loop, and anything else is rewound and read
        // as a stroke length.
        while (true) {
            int pos = bb.position();
            bb.get(end);
            if (Arrays.equals(endEntity, end)) {
                break;
            } else {
                bb.position(pos);
            }
            int length = bb.getInt();
            // The stroke must leave room for the two-byte end marker; a negative length or one
            // that runs past it is rejected.
            if (length < 0 || length > bb.remaining() - endEntity.length) {
                throw new IllegalArgumentException(
                        String.format(
                                "It's not an valid %s! stroke length %d, remaining %d",
                                TAG,
                                length,
                                bb.remaining()));
            }
            // Strokes are appended to the current lists, so data from an earlier fill is kept
            // rather than replaced.
            this.len.add(length);
            byte[] points = new byte[length];
            bb.get(points);
            xyCoords.add(DataTypeConversion.bytes2Floats(points));
        }
    }

    @Override
    public ByteBuffer getByteBuffer() {

        // Computing the size first also refreshes biSize before it is written a few lines below.
        int size = getByteLength();

        ByteBuffer bb = ByteBuffer.allocate(size);
        bb.put(startEntity);
        bb.putShort(version);
        bb.putInt(biSize);
        bb.put((byte) (this.valid ? 1 : 0));
        bb.putInt(position);
        bb.putFloat(width);
        bb.putFloat(height);
        bb.putFloat(strokeWidth);
        bb.putInt(color);

        int strokeLen = xyCoords.size();
        for (int i = 0; i < strokeLen; i++) {
            float coords[] = xyCoords.get(i);
            // The prefix is a byte count, four per float: a stroke of 6 floats (3 points) is
            // written as 24 followed by 24 bytes, matching how fillByteBuffer reads it back.
            bb.putInt(coords.length * 4);
            bb.put(DataTypeConversion.floats2ByteBuffer(coords));
        }
        bb.put(endEntity);
        // Flipped so the caller reads from position 0 through the end marker.
        bb.flip();
        return bb;
    }

    @Override
    public int getByteLength() {
        int xyLen = 0;
        for (float[] coords : xyCoords) {
            xyLen += coords.length;
        }
        // The fixed part is 2+2+4+1+4+4+4+4+4+2 = 31 bytes; one stroke of 4 floats adds 4+16,
        // giving 51.
        biSize = startEntity.length
                + Short.SIZE / Byte.SIZE //version
                + Integer.SIZE / Byte.SIZE //biSize
                + Byte.SIZE / Byte.SIZE //valid

                + Integer.SIZE / Byte.SIZE //position
                + Float.SIZE / Byte.SIZE //width
                + Float.SIZE / Byte.SIZE //height
                + Float.SIZE / Byte.SIZE //strokeWidth
                + Integer.SIZE / Byte.SIZE//color
                + xyCoords.size() * (Integer.SIZE / Byte.SIZE)//len.length
                + xyLen * (Float.SIZE / Byte.SIZE)//xyCoords
                + endEntity.length;
        return biSize;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<float[]> getXyCoords() {
        return xyCoords;
    }

    public void setXyCoords(List<float[]> xyCoords) {
        this.xyCoords = xyCoords;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
