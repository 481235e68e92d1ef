/*
 * Decodes one handwritten word whose bytes carry a width factor and a stroke width, and records
 * its smoothed strokes into a Picture that draw replays. parse sets each field it reads from the
 * bytes, sizes the item to fortyDp times the factor, smooths and joins every length-prefixed
 * stroke, applies the stored matrix followed by the scale, and draws the result once with the
 * chosen pen width. toBytes writes the same fields back after the type code and a body length. The
 * fields are public, but parse overwrites every one it reads, and picture and strokes have no
 * value until parse or outside code sets them.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.text.SpannableString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.peltevia.AnotherWriter;
import org.peltevia.handwrite.export.SmoothPath;
import org.peltevia.handwrite.io.FloatBufferUtils;

/**
 * 手写的业务类型
 */
public final class HandwriteWordA6Item implements WriteItem {
	/**
	 * 文字
	 */
	public SpannableString text;

	private ItemType type = ItemType.HANDWRITEWORD_A6;
	// 宽度系数
	public int ratio = 1;

    /**
     * 笔迹的宽度
     */
    public int strokeWidth = -1;
	/**
	 * 图片
	 */
	public Picture picture;
	
	/**
	 * 原始路径
	 */
	public List<float[]> strokes;

	/**
	 * 原始宽度，用于缩放
	 */
	public int originalWidth;

	/**
	 * 原始高度，用于缩放
	 */
	public int originalHeight;

	/**
	 * 矩阵
	 */
	public float[] matrixValues;

	/**
	 * 显示的宽度，按行高和宽度系数计算
	 */
	public int width;

	/**
	 * 显示的高度，原始高度计算出的结果
	 */
	public int height;

	/**
	 * 文字的颜色
	 */
	public int color;

	@Override
	public final ItemType getType() {
		return type;
	}

	@Override
	public final void draw(Canvas cvs) {
		cvs.drawPicture(picture);
	}

	/**
	 * 从二进制数据中读取内容
	 */
	public final void parse(byte[] sbits) {
		ByteBuffer buf = ByteBuffer.wrap(sbits);
		
		this.color = buf.getInt();
		this.originalWidth = buf.getInt();
		this.originalHeight = buf.getInt();
		this.ratio = buf.getInt();
        this.strokeWidth = buf.getInt();
		
		byte[] mbuf = new byte[9*4];
		buf.get(mbuf);
		
		matrixValues = FloatBufferUtils.bytesToFloats(mbuf);
		
		// 这里开始在图片上（视图上）绘制
		final float targetHeight = AnotherWriter.fortyDp*this.ratio;
		// E.g. with fortyDp 80, factor 1 and originalHeight 160 the scale is 0.5, so a 200-wide
		// original shows as 100 by 80.
		final float scale = (targetHeight/originalHeight);

		// 重新计算尺寸
		width = Float.valueOf(originalWidth*scale).intValue();
		height = Float.valueOf(originalHeight*scale).intValue();
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// -1 means no stored width and falls back to oneDpRef; any other value counts in dp, so 3
		// gives three times oneDp.
		paint.setStrokeWidth(this.strokeWidth==-1?AnotherWriter.oneDpRef.floatValue():(strokeWidth*AnotherWriter.oneDp.floatValue()));
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		picture = new Picture();
		Canvas cvs = picture.beginRecording(width, height);
		
		strokes = new ArrayList<float[]>();
		
		Path path = new Path();
		
		// Stops at a negative length or one that exceeds the remaining bytes, keeping earlier
		// strokes; fewer than four trailing bytes make getInt throw BufferUnderflowException.
		while(buf.position()<buf.capacity()){
			int slen = buf.getInt();
			if(slen < 0 || slen > buf.remaining()){ // 长度超出剩余数据
				break;
			}
			byte[] pbuf = new byte[slen];
			buf.get(pbuf);
            final float[] pts = FloatBufferUtils.bytesToFloats(pbuf); // 真实点数据
			final Path spath = SmoothPath.toSmoothPath(pts);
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
		
		// 在这里才开始绘制
		cvs.drawPath(path, paint);

		picture.endRecording();
	}

	/**
	 * 获取字节
	 */
	@Override
	public final ByteBuffer toBytes() {
		byte[] header = getType().code.getBytes();
		
		int bufsize = 0;
		// The stroke buffer size assumes four bytes per float plus one length int per stroke.
		for(float[] pts: strokes){
			bufsize += pts.length;
		}
		
		// 每个点，float 4byte
		ByteBuffer buf = ByteBuffer.allocate((bufsize+strokes.size()) * 4);

		// 构建
		for(float[] pts: strokes){
			ByteBuffer b = FloatBufferUtils.floatsToBytes(pts);
			buf.putInt(b.capacity());
			buf.put(b);
		}
		// Flip so the later put copies from index 0 up to the written end.
		buf.flip();
		
		// Six ints (body length, color, width, height, factor, stroke width), then 36 matrix bytes
		// and the stroke data.
		ByteBuffer buffer = ByteBuffer.allocate(header.length + 4 + 4 + 4 + 4 + 4 + 4 + 4 * 9  + buf.capacity());
		buffer.put(header);
		// Capacity minus the type code and the four bytes of this field, so it counts only what
		// follows it.
		buffer.putInt(buffer.capacity() - header.length - 4); // 4 body的长度

        // -------------------------
        // body
        // -------------------------

		buffer.putInt(color); // 4
		buffer.putInt(originalWidth); // 4
		buffer.putInt(originalHeight); // 4
		buffer.putInt(ratio);
		buffer.putInt(strokeWidth);
		
		// matrix float 4byte * 9
		buffer.put(FloatBufferUtils.floatsToBytes(matrixValues));
		
		buffer.put(buf);
		buffer.flip();
		
		return buffer;
	}

	/**
	 * 显示的宽度
	 */
	@Override
	public final int getWidth() {
		return width;
	}

	/**
	 * 宽度系数
	 */
	@Override
	public final int getRatio() {
		return ratio;
	}

	@Override
	public final int getHeight() {
		return height;
	}
}
