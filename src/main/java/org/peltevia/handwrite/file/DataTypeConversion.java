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
	/**
	 * All conversions use ByteBuffer's default big-endian order.
	 */
	public static ByteBuffer ints2ByteBuffer(int... i) {
		ByteBuffer bb = ByteBuffer.allocate(i.length * 4);
		for (int tmp : i)
			bb.putInt(tmp);
		((Buffer) bb).clear();
		return bb;
	}

	/**
	 * Bytes beyond a multiple of 4 are dropped: 10 bytes give 2 ints.
	 */
	public static int[] bytes2Ints(byte[] b) {
		ByteBuffer bb = ByteBuffer.wrap(b);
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
	 * Needs at least 4 bytes and reads only the first 4.
	 */
	public static int byte2Int(byte[] b) {
		return ByteBuffer.wrap(b).getInt();
	}

	/**
	 * A null element fails when it is unboxed.
	 */
	public static ByteBuffer floats2ByteBuffer(List<Float> list) {
		ByteBuffer bb = ByteBuffer.allocate(list.size() * 4);
		for (float tmp : list)
			bb.putFloat(tmp);

		((Buffer) bb).clear();
		return bb;
	}

	public static ByteBuffer floats2ByteBuffer(float... f) {
		ByteBuffer bb = ByteBuffer.allocate(f.length * 4);
		for (float tmp : f)
			bb.putFloat(tmp);

		((Buffer) bb).clear();
		return bb;
	}

	/**
	 * As with ints, 10 bytes give 2 floats.
	 */
	public static float[] bytes2Floats(byte[] b) {
		ByteBuffer bb = ByteBuffer.wrap(b);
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

	public static float bytes2Float(byte[] b) {
		return ByteBuffer.wrap(b).getFloat();
	}
}
