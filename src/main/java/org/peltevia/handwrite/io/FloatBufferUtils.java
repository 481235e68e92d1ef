package org.peltevia.handwrite.io;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FloatBufferUtils {

	/**
	 * Reads big-endian floats. Trailing bytes beyond a multiple of 4 are ignored, e.g. 10 bytes
	 * give 2 floats.
	 */
	public static float[] bytesToFloats(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		FloatBuffer fb = bb.asFloatBuffer();
		float[] ret = new float[fb.limit()];
		fb.get(ret);
		return ret;
	}
	
	/**
	 * packs the floats into a new buffer, whose position and limit
	 * are cleared
	 */
	public static ByteBuffer floatsToBytes(float... floats) {
		// Four bytes per float, e.g. 3 floats need 12 bytes.
		ByteBuffer bb = ByteBuffer.allocate(floats.length * 4);
		for(float f: floats)
			bb.putFloat(f);
		// Resets position to 0 so the buffer can be read from the start.
		bb.clear();
		return bb;
	}
}
