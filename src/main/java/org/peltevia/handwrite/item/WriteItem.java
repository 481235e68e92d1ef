/*
 * Contract shared by every layout item: its type, drawing, serialized bytes, and display width,
 * height and width factor.
 */
package org.peltevia.handwrite.item;

import android.graphics.Canvas;

import java.nio.ByteBuffer;

public interface WriteItem {

	public ItemType getType();
	public void draw(Canvas cvs);
	public ByteBuffer toBytes();

	/**
	 * 获取绘制的宽度
	 */
	public int getWidth();

	/**
	 * 宽度系数
	 */
	public int getRatio();

	public int getHeight();
}
