/*
 * Holds a handwritten word's picture, strokes and sizes, and serializes them in a simpler layout
 * than the A4 to A6 items, with no body length and no matrix. Color is fixed at construction; the
 * other fields are package-private, so only code in this package can fill them, and draw and
 * toBytes need picture and strokes set first.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.text.SpannableString;

import java.nio.ByteBuffer;
import java.util.List;

import org.peltevia.handwrite.io.FloatBufferUtils;

public final class HandwriteWordItem implements WriteItem {
	private ItemType type = ItemType.HANDWRITEWORD;

	private int color;
	public HandwriteWordItem(int color){
		this.color = color;
	}
	/**
	 * 图片
	 */
	Picture picture;
	
	/**
	 * 原始路径
	 */
	List<float[]> strokes;

	/**
	 * 原始宽度
	 */
	int originalWidth;

	/**
	 * 原始高度
	 */
	int originalHeight;

	/**
	 * 显示的宽度
	 */
	int width;

	/**
	 * 显示的高度
	 */
	int height;

	/**
	 * 文字
	 */
	SpannableString text;
	
	@Override
	public final ItemType getType() {
		return type;
	}

	@Override
	public final void draw(Canvas cvs) {
		
		cvs.drawPicture(picture);
	}

	@Override
	public final ByteBuffer toBytes() {
		// Layout: type code, color, original width, original height, then each stroke as an int
		// byte length followed by its floats.
		byte[] header = getType().code.getBytes();
		
		// The stroke buffer assumes four bytes per float plus one length int per stroke, as in the
		// A4 to A6 items.
		int bufsize = 0;
		for(float[] pts: strokes){
			bufsize += pts.length;
		}
		
		// 每个点，float 4byte
		ByteBuffer buf = ByteBuffer.allocate((bufsize+strokes.size()) * 4);
		
		for(float[] pts: strokes){
			ByteBuffer b = FloatBufferUtils.floatsToBytes(pts);
			buf.putInt(b.capacity());
			buf.put(b);
		}
		buf.flip();
		
		// Only three ints follow the type code, so the total is the code bytes plus 12 bytes plus
		// the stroke data.
		ByteBuffer buffer = ByteBuffer.allocate(header.length + 4 + 4 + 4 + buf.capacity());
		buffer.put(header);
		buffer.putInt(color);
		buffer.putInt(originalWidth);
		buffer.putInt(originalHeight);
		buffer.put(buf);
		// Flip so the caller reads from position 0 to the last written byte.
		buffer.flip();
		return buffer;
	}

	@Override
	public final int getWidth() {
		return width;
	}
	
	@Override
	public final int getRatio() {
		return 1;
	}

	@Override
	public final int getHeight() {
		return height;
	}
}
