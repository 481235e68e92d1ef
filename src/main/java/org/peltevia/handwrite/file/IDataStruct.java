/*
 * Contract for the byte-block types: parse from bytes, serialize to a buffer, and report size.
 */
package org.peltevia.handwrite.file;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public interface IDataStruct {
    Charset ENCODE = Charset.forName("UTF-8");

    void fillByteBuffer(byte[] bytes);

    ByteBuffer getByteBuffer();

    int getByteLength();
}
