/*
 * Decodes one handwritten word whose bytes include an int width factor, and records its smoothed
 * strokes into a Picture that draw replays. parse reads color, original size, the factor and a 3×3
 * matrix, derives the display size from fortyDp times the factor, then smooths each
 * length-prefixed stroke, transforms the joined path by the matrix and the scale, and draws it
 * once. toBytes writes the same fields back after the type code and a body length, and getRatio
 * reports the factor read. picture and strokes exist only after parse, so it must run before draw
 * or toBytes.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.export.SmoothPath;
import org.peltevia.handwrite.io.FloatBufferUtils;

public final class HandwriteWordA5Item implements WriteItem {
	private ItemType type = ItemType.HANDWRITEWORD_A5;

	private Picture picture;
	
	/**
	 * 原始路径
	 */
	private List<float[]> strokes;

	/**
	 * 原始宽度，用于缩放
	 */
	private int originalWidth;

	/**
	 * 原始高度，用于缩放
	 */
	private int originalHeight;

	/**
	 * 矩阵
	 */
	private float[] matrixValues;

	/**
	 * 显示的宽度
	 */
	private int width;

	/**
	 * 显示的高度，原始高度计算出的结果
	 */
	private int height;

	/**
	 * 颜色
	 */
	private int color;

	/**
	 * 宽度系数
	 */
	private int ratio=1;

	@Override
	public final ItemType getType() {
		return type;
	}

	@Override
	public final void draw(Canvas cvs) {
		cvs.drawPicture(picture);
	}

	/**
	 * 读取字节
	 */
	public final void parse(byte[] sbits) {
		ByteBuffer buf = ByteBuffer.wrap(sbits);
		
		this.color = buf.getInt();
		this.originalWidth = buf.getInt();
		this.originalHeight = buf.getInt();
		// This field keeps the stored width factor; targetHeight below is a pixel height.
		this.ratio = buf.getInt();
		
		byte[] mbuf = new byte[9*4];
		buf.get(mbuf);
		
		matrixValues = FloatBufferUtils.bytesToFloats(mbuf);
		
		
		final float targetHeight = AnotherWriter.fortyDp*this.ratio;
		// For example, if fortyDp is 80 and the factor is 2, targetHeight is 160; with
		// originalWidth 240 and originalHeight 320 the scale is 0.5, giving a 120 by 160 item.
		final float scale = (targetHeight/originalHeight);

		width = Float.valueOf(originalWidth*scale).intValue();
		height = Float.valueOf(originalHeight*scale).intValue();

		// 这里开始在图片上（视图上）绘制
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(AnotherWriter.oneDpRef);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		picture = new Picture();
		Canvas cvs = picture.beginRecording(width, height);
		
		strokes = new ArrayList<float[]>();
		
		Path path = new Path();
		
		while(buf.position()<buf.capacity()){
			int slen = buf.getInt();
			if(slen < 0 || slen > buf.remaining()){ // 长度超出剩余数据
				break;
			}
			// This branch reads none of the stroke bytes, so the loop next treats the following
			// four bytes as a new length; because of the check above it is reached only when more
			// than 50000000 bytes remain.
			if(slen> 50000000){ // 跳过异常的长度
				continue;
			}
			byte[] pbuf = new byte[slen];
			buf.get(pbuf);
            final float[] pts = FloatBufferUtils.bytesToFloats(pbuf); // 真实点数据
			Path spath = SmoothPath.toSmoothPath(pts);
			path.addPath(spath);
			
			strokes.add(pts);
		}

		Matrix m = new Matrix();
		// new m float[9] = [scalex,0,transx,0,scaley,transy,0,0,1];
		m.setValues(matrixValues);
		// 缩放
		m.postScale(scale, scale);

		// 绘制path
		path.transform(m);
		cvs.drawPath(path, paint);

		picture.endRecording();
	}

	@Override
	public final ByteBuffer toBytes() {
		byte[] header = getType().code.getBytes();
		
		int bufsize = 0;
		// The stroke buffer holds four bytes per float plus one length int per stroke.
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
		
		// Five ints (body length, color, width, height, factor), then 36 matrix bytes and the
		// strokes; the body length counts everything after its own field.
		ByteBuffer buffer = ByteBuffer.allocate(header.length + 4 + 4 + 4 + 4 + 4 + 4 * 9  + buf.capacity());
		buffer.put(header);
		buffer.putInt(buffer.capacity() - header.length - 4); // 4 body的长度
		
		// -------------------------
		// body
		// -------------------------

		buffer.putInt(color); // 4
		buffer.putInt(originalWidth); // 4
		buffer.putInt(originalHeight); // 4
		// Written between the height and the matrix, the same slot parse reads it from.
		buffer.putInt(ratio);
		
		// matrix float 4byte * 9
		buffer.put(FloatBufferUtils.floatsToBytes(matrixValues));
		
		buffer.put(buf);
		buffer.flip();
		
		return buffer;
	}

	@Override
	public final int getWidth() {
		return width;
	}
	
	@Override
	public final int getRatio() {
		return ratio;
	}

	@Override
	public final int getHeight() {
		return height;
	}

}
