/*
 * Holds the fixed-size file header that opens with the "peltevia.org" bytes. fillByteBuffer checks
 * the exact length and that prefix, reads the version, and hands the remaining
 * IndexStruct.BYTE_LENGTH bytes to the nested IndexStruct, which validates its own markers.
 * getByteBuffer writes the same three parts into one buffer of BYTE_LENGTH.
 */
package org.peltevia.handwrite.file;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Fixed-size header: the "peltevia.org" bytes, a short version, then an IndexStruct block.
 */
public class HeaderStruct implements IDataStruct {
    private static final String TAG = HeaderStruct.class.getSimpleName();

    private static final byte PELTEVIA_ORG[] = "peltevia.org".getBytes(ENCODE);

    /**
     * 12 + 2 + IndexStruct.BYTE_LENGTH (20010) = 20024 bytes.
     */
    public static final int BYTE_LENGTH = PELTEVIA_ORG.length +
            Short.SIZE / Byte.SIZE +
            IndexStruct.BYTE_LENGTH;

    private short version;
    private IndexStruct index = new IndexStruct();


    @Override
    public void fillByteBuffer(byte[] bytes) {
        // Only an exact-length array is accepted, so the index block always lands at offset 14.
        if (bytes == null || bytes.length != BYTE_LENGTH) {
            throw new IllegalArgumentException(
                    String.format("Must be an %d length bytes!", BYTE_LENGTH));
        }
        boolean check = Arrays.equals(PELTEVIA_ORG, Arrays.copyOf(bytes, PELTEVIA_ORG.length));
        if (!check) {
            throw new IllegalArgumentException(
                    String.format(
                            "It's not an valid %s!",
                            TAG));
        }
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.position(PELTEVIA_ORG.length);
        this.version = bb.getShort();
        // The nested index is filled in place on the existing IndexStruct object.
        byte[] indexBytes = new byte[IndexStruct.BYTE_LENGTH];
        bb.get(indexBytes);
        index.fillByteBuffer(indexBytes);
    }

    @Override
    public ByteBuffer getByteBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(BYTE_LENGTH);
        bb.put(PELTEVIA_ORG);
        bb.putShort(version);
        // IndexStruct.getByteBuffer returns a flipped buffer, so this put copies all of its bytes
        // after the version.
        bb.put(index.getByteBuffer());
        bb.flip();
        return bb;
    }

    @Override
    public int getByteLength() {
        return BYTE_LENGTH;
    }


    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public IndexStruct getIndex() {
        return index;
    }

    public void setIndex(IndexStruct index) {
        this.index = index;
    }
}
