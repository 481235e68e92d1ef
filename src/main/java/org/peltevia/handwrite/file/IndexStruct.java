/*
 * Serializes a fixed-size index block: "SI", a table of POS_COUNT ints, "NP" with the nextIndex
 * int, then "EI". The size never depends on the contents, so HeaderStruct can embed it at a fixed
 * offset. fillByteBuffer checks the length and the outer markers before decoding the table and
 * nextIndex.
 */
package org.peltevia.handwrite.file;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class IndexStruct implements IDataStruct {
    private static final String TAG = IndexStruct.class.getSimpleName();

    private static final int POS_COUNT = 5000;

    /**
     * start index
     */
    private static final byte[] startIndex = "SI".getBytes(IDataStruct.ENCODE);
    /**
     * next start index
     */
    private static final byte[] nextPos = "NP".getBytes(IDataStruct.ENCODE);
    /**
     * end index
     */
    private static final byte[] endIndex = "EI".getBytes(IDataStruct.ENCODE);

    /**
     * 2 + 5000*4 + 2 + 4 + 2 = 20010 bytes.
     */
    public static final int BYTE_LENGTH = startIndex.length +
            POS_COUNT * (Integer.SIZE / Byte.SIZE) +
            nextPos.length +
            Integer.SIZE / Byte.SIZE +
            endIndex.length;

    /**
     * The table is written whole by getByteBuffer, so it is expected to hold POS_COUNT entries.
     */
    private int[] posEntity = new int[POS_COUNT];
    private int nextIndex = 0;

    @Override
    public ByteBuffer getByteBuffer() {
        ByteBuffer result = ByteBuffer.allocate(BYTE_LENGTH);
        result.put(startIndex);
        result.put(DataTypeConversion.ints2ByteBuffer(posEntity));
        result.put(nextPos);
        result.putInt(nextIndex);
        result.put(endIndex);
        result.flip();
        return result;
    }

    @Override
    public int getByteLength() {
        return BYTE_LENGTH;
    }

    @Override
    public void fillByteBuffer(byte[] bytes) {
        if (bytes == null || bytes.length != BYTE_LENGTH) {
            throw new IllegalArgumentException(
                    String.format("Must be an %d length bytes!", BYTE_LENGTH));
        }
        // Only the "SI" and "EI" markers are compared; the "NP" marker is not checked.
        boolean check = Arrays.equals(startIndex, Arrays.copyOf(bytes, startIndex.length))
                && Arrays.equals(
                endIndex,
                Arrays.copyOfRange(bytes, bytes.length - startIndex.length, bytes.length));
        if (!check) {
            throw new IllegalArgumentException(
                    String.format(
                            "It's not an valid %s!",
                            TAG));
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.position(startIndex.length);
        byte[] posEntityBytes = new byte[POS_COUNT * (Integer.SIZE / Byte.SIZE)];
        bb.get(posEntityBytes);
        posEntity = DataTypeConversion.bytes2Ints(posEntityBytes);
        // Jumps past the table and the two-byte "NP" marker to the nextIndex int.
        bb.position(startIndex.length + POS_COUNT * (Integer.SIZE / Byte.SIZE) + this.nextPos.length);
        nextIndex = bb.getInt();
    }

    public int[] getPosEntity() {
        return posEntity;
    }

    public void setPosEntity(int[] posEntity) {
        this.posEntity = posEntity;
    }

    public int getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
    }
}
