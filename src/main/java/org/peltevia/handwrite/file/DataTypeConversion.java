/*
 * Converts between int or float values and big-endian byte buffers or arrays, four bytes per
 * value. The buffer builders fill exactly to capacity and then call clear, which puts the position
 * back to 0 with limit at capacity, so the whole buffer is ready to be written out.
 */
package org.peltevia.handwrite.file;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

/**
 * 各种数据类型的转换工具类
 */
public class DataTypeConversion {
	public static ByteBuffer ints2ByteBuffer(int... ints) {
		ByteBuffer bb = ByteBuffer.allocate(ints.length * 4);
		for (int value : ints)
			bb.putInt(value);
		((Buffer) bb).clear();
		return bb;
	}

	/**
	 * asIntBuffer covers whole ints only, so trailing bytes are dropped: 10 bytes give 2 ints.
	 */
	public static int[] bytes2Ints(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		IntBuffer ib = bb.asIntBuffer();
		int[] result = new int[ib.limit()];
		ib.get(result);
		return result;
	}

	public static ByteBuffer int2ByteBuffer(int i) {
		ByteBuffer b = ByteBuffer.allocate(4).putInt(i);
		((Buffer) b).clear();
		return b;
	}

	/**
	 * Reads the first four bytes; fewer throw BufferUnderflowException.
	 */
	public static int byte2Int(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getInt();
	}

	/**
	 * Each Float is unboxed, so a null element throws NullPointerException.
	 */
	public static ByteBuffer floats2ByteBuffer(List<Float> list) {
		ByteBuffer bb = ByteBuffer.allocate(list.size() * 4);
		for (float value : list)
			bb.putFloat(value);

		((Buffer) bb).clear();
		return bb;
	}

	public static ByteBuffer floats2ByteBuffer(float... floats) {
		ByteBuffer bb = ByteBuffer.allocate(floats.length * 4);
		for (float value : floats)
			bb.putFloat(value);

		((Buffer) bb).clear();
		return bb;
	}

	public static float[] bytes2Floats(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		FloatBuffer fb = bb.asFloatBuffer();
		float[] result = new float[fb.limit()];
		fb.get(result);
		return result;
	}

	public static ByteBuffer float2ByteBuffer(float f) {
		ByteBuffer b = ByteBuffer.allocate(4).putFloat(f);
		((Buffer) b).clear();
		return b;
	}

	public static float bytes2Float(byte[] bytes) {
		return ByteBuffer.wrap(bytes).getFloat();
	}
}
